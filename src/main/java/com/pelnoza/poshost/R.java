package com.pelnoza.poshost;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050035;

        private color() {}
    }

    public static final class drawable {
        public static int boot_splash = 0x7f07004f;
        public static int ic_stat_damo = 0x7f07005e;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int local_core_channel = 0x7f0e002f;
        public static int local_core_notification = 0x7f0e0030;

        private string() {}
    }

    public static final class style {
        public static int Theme_Damo_Boot = 0x7f0f010a;

        private style() {}
    }

    public static final class xml {
        public static int device_filter = 0x7f110000;

        private xml() {}
    }
}
