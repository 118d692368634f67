package com.mimevo.mamabear;

/**
 * Custom permission names of this package, as full string constants.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.mimevo.mamabear.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.mimevo.mamabear.permission.MAPS_RECEIVE";
    }
}
