/*
 * Two shared string constants, "code" and "data".
 */
package com.seldario.small;

public class Extra {
    public static final String CODE = "code";
    public static final String DATA = "data";
}
