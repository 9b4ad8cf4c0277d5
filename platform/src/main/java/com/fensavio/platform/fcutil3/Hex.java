package com.fensavio.platform.fcutil3;

public class Hex {

    /** "0aff" gives {10, -1}. */
    public static byte[] bytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return result;
    }
}
