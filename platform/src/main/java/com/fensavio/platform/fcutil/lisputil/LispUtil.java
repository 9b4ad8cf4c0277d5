/*
 * Converts values between Java and ABCL: byte arrays to and from unsigned-byte-8 vectors, Java
 * lists to and from Lisp lists, strings to keywords, and Java streams to binary Lisp streams. For
 * the byte-vector class, reflection lets the Java array and the Lisp vector share one backing
 * array. Other vectors are copied element by element. main times a conversion loop.
 */
package com.fensavio.platform.fcutil.lisputil;

import com.fensavio.platform.fcutil.util.L;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import org.armedbear.lisp.AbstractVector;
import org.armedbear.lisp.BasicVector_UnsignedByte8;
import org.armedbear.lisp.Cons;
import org.armedbear.lisp.Lisp;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.Packages;
import org.armedbear.lisp.Symbol;

public class LispUtil {

    public static void main(String[] args) {
        // Prints the wall-clock milliseconds taken by 500000 conversions of a 10-byte vector back
        // to a byte array.
        System.out.println(time(LispUtil::test));
    }
    
    private static void test() {
        test2(byteArrayToLispVector(new byte[10]));
    }
    
    private static void test(byte[] b) {
        for (int i = 0; i < 500000; i++)
            byteArrayToLispVector(b);
    }
    
    private static void test2(LispObject vector) {
        for (int i = 0; i < 500000; i++)
            lispByteVectorToByteArray(vector);
    }
    
    static long time(Runnable f) {
        long start = System.currentTimeMillis();
        f.run();
        return (System.currentTimeMillis()-start);
    }

    // The fields of BasicVector_UnsignedByte8 are private, so they are accessed by reflection.
    
    private static Field bv_elements = JavaUtil.privField(BasicVector_UnsignedByte8.class, "elements");
    private static Field bv_capacity = JavaUtil.privField(BasicVector_UnsignedByte8.class, "capacity");
    
    public static byte[] lispByteVectorToByteArray(LispObject o) {
        // For this class the vector's own array is returned with no copy, so writing to the result
        // changes the Lisp vector; any other vector goes through the element-by-element copy.
        if (o instanceof BasicVector_UnsignedByte8)
            try {
                return (byte[]) bv_elements.get(o);
            } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        else
            return copyLispByteVectorToByteArray(o);
    }
    public static byte[] copyLispByteVectorToByteArray(LispObject o) {
        AbstractVector v = (AbstractVector) o;
        byte[] result = new byte[v.length()];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) v.aref(i);
        return result;
    }
    
    public static LispObject byteArrayToLispVector(byte[] b) {
        // Delegates to the adapting variant, so the returned vector and b share storage.
        return adaptByteArrayToLispVector(b);
    }
    public static LispObject copyByteArrayToLispVector(byte[] b) {
        return new BasicVector_UnsignedByte8(b);
    }
    public static LispObject adaptByteArrayToLispVector(byte[] b) {
        // Copying a byte array to a lisp vector is copying O(n). However,
        // we can "adapt" the Java array just by changing the host Lisp
        // vector's elements field and making it use the Java array.
        // This will make the vector to behave just as newly-manifested
        // vector but the construction will be O(1).
        try {
            // Both the array and capacity are replaced, because the vector holds its size in
            // capacity apart from the array; the zero-capacity start avoids allocating a buffer
            // that would be thrown away.
            BasicVector_UnsignedByte8 result = new BasicVector_UnsignedByte8(0);
            bv_elements.set(result, b);
            bv_capacity.set(result, b.length);
            return result;
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
    
    public static <T> LispObject javaToLispList(List<T> vals, Function<T,LispObject> javaToLispFn) {
        return javaToLispList(L.mapcar(javaToLispFn, vals));
    }
    public static LispObject javaToLispList(List<? extends LispObject> xs) {
        // Consing onto the front builds the list reversed, e.g. [a, b, c] gives (c b a); nreverse
        // then restores (a b c) in place. An empty list gives NIL.
        LispObject o = Lisp.NIL;
        for (LispObject x : xs)
            o = new Cons(x, o);
        return o.nreverse();
    }
    public static <T> List<T> lispToJavaList(LispObject list) {
        // Each element is turned into its Java instance and cast unchecked to T, so a wrong T
        // fails only where an element is later used.
        return lispToJavaList(list, o -> (T)o.javaInstance());
    }
    public static <T, S extends LispObject> List<T> lispToJavaList(LispObject list, Function<S, T> adapt) {
        List<T> results = new LinkedList<>();
        for (LispObject x : list.copyToArray())
            results.add(adapt.apply((S)x));
        return results;
    }
    
    public static Symbol keyword(String key) {
        // intern creates the keyword if it is missing and keeps the case as given, e.g. "foo"
        // yields :|foo| rather than :FOO.
        return Packages.findPackage("KEYWORD").intern(key);
    }
    public static LispObject makeLispStream(InputStream s) {
        return new UnbufferedBinaryStream(s);
    }
    public static LispObject makeLispStream(OutputStream s) {
        return new UnbufferedBinaryStream(s);
    }
}
