package com.fensavio.platform.fcutil3;

import java.util.Arrays;

import junit.framework.Assert;

public class TestUtil {

    public static void assertEquals(byte[] expected, byte[] actual) {
        if (!Arrays.equals(expected, actual))
            Assert.fail("expected:<" + Arrays.toString(expected) + "> but was:<" + Arrays.toString(actual) + ">");
    }
}
