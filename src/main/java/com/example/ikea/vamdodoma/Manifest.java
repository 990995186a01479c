/*
 * Exposes the C2D_MESSAGE permission name as a string constant inside a nested class.
 */
package com.example.ikea.vamdodoma;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.vamdodoma.android.permission.C2D_MESSAGE";
    }
}
