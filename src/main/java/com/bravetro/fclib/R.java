package com.bravetro.fclib;

public final class R {

    public static final class string {
        /**
         * Name of the application.
         */
        public static final int app_name = 2131755042;
    }
}
