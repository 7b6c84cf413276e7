/*
 * Holds the name of the app's custom permission for receiving messages as a constant that other
 * code can reference.
 */
package com.ElroTia.TheBait;

public final class Manifest {
    public static final class permission {
        /**
         * Permission required to receive messages.
         */
        public static final String C2D_MESSAGE="com.ElroTia.TheBait.permission.C2D_MESSAGE";
    }
}
