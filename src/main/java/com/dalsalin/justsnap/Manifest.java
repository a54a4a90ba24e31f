/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.dalsalin.justsnap;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalsalin.justsnap.permission.C2D_MESSAGE";
    }

}
