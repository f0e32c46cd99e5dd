package com.renvozo.ibon.utils;

/**
 * Whether the print module runs for testers (then it reads the test configuration).
 */
public class ApplicationConfigure {
    public static boolean isForTester;

    public static boolean isForTesters() {
        return isForTester;
    }
}
