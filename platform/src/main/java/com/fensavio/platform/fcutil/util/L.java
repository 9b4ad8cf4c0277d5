package com.fensavio.platform.fcutil.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** List helpers. */
public class L {

    /** The list of f applied to each element, in order. */
    public static <T, R> List<R> mapcar(Function<? super T, ? extends R> f, List<T> xs) {
        List<R> result = new ArrayList<>(xs.size());
        for (T x : xs)
            result.add(f.apply(x));
        return result;
    }
}
