/*
 * Compile-time feature switches that turn off app updates and the privacy-policy display.
 */
package com.landeza.stmdfublue;

public class CFlavorConsts {
    public static final boolean isAppUpdateEnabled = false;
    public static final boolean showPrivatePolicy = false;
}
