package com.veldatro.plugins.pushnotification;

public final class Manifest {
    public final static class permission {
        /**
         * Permission name uses the com.veldatro.ss2 prefix, not this plugin's package.
         */
        public static final String C2D_MESSAGE = "com.veldatro.ss2.permission.C2D_MESSAGE";
    }
}
