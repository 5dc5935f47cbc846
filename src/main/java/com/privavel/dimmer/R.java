package com.privavel.dimmer;

public final class R {
    public static final class drawable {
        public static final int tv_banner = 0x7f010001;
        public static final int ic_launcher = 0x7f010000;
    }

    public static final class xml {
        public static final int accessibility_service_config = 0x7f020000;
    }
}
