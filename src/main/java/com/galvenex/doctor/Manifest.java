/*
 * Declares a permission name as a string constant that code can reference instead of repeating the
 * literal.
 */
package com.galvenex.doctor;

public final class Manifest {
    public final static class permission {
        public final static String integrate = "getui.permission.GetuiService.com.HBuilder.integrate";
    }
}
