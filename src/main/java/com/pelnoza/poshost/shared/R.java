package com.pelnoza.poshost.shared;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0e001c;

        private string() {}
    }

    public static final class xml {
        public static int update_file_paths = 0x7f110001;

        private xml() {}
    }
}
