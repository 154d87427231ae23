/*
 * Exposes one permission name string as a constant in a nested permission class.
 */
package com.elsator.laurent.mos_0;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.example.app.mos_0.permission.C2D_MESSAGE";
    }
}
