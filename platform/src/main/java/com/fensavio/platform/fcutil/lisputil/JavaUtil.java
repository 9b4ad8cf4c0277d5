package com.fensavio.platform.fcutil.lisputil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;

public class JavaUtil {

    /** The declared field, made accessible. */
    public static Field privField(Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    public static String stackTrace(Throwable t) {
        StringWriter s = new StringWriter();
        t.printStackTrace(new PrintWriter(s));
        return s.toString();
    }
}
