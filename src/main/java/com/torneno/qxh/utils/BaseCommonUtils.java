package com.torneno.qxh.utils;

import java.util.Random;

public class BaseCommonUtils {

    private static final Random RANDOM = new Random();

    /**
     * @return a random index in [0, n)
     */
    public static int makeRandom(int n) {
        return RANDOM.nextInt(n);
    }
}
