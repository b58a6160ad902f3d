/*
 * Holds the app's custom permission names as string constants, so code can refer to them without
 * repeating the literals.
 */
package com.tormetia.android.kiosk;

public final class Manifest {

    public Manifest() {
    }

    /**
     * Nested class named like the platform's Manifest.permission, with one constant per custom
     * permission.
     */
    public static final class permission {

        public static final String C2D_MESSAGE = "com.tormetia.android.kiosk.permission.C2D_MESSAGE";
        public static final String HIDE_SYSTEM_BAR = "com.tormetia.android.kiosk.permission.HIDE_SYSTEM_BAR";
        public static final String INTERNAL_BROADCASTS = "com.tormetia.android.kiosk.permission.INTERNAL_BROADCASTS";

        public permission() {
        }
    }

}
