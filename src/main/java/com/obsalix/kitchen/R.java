package com.obsalix.kitchen;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131361794;
        public static int save = 2131361882;
        public static int table_order = 2131361890;
        public static int take_away = 2131361891;
        public static int pick_up = 2131361877;
        public static int delivery = 2131361808;
        public static int eat_in = 2131361810;
        public static int in_prep = 2131361811;
        public static int ready = 2131361881;
        public static int server_url = 2131361884;
        public static int merchant_code = 2131361871;
        public static int default_serve_url = 2131361807;
        public static int orders_summary = 2131361876;
        public static int tokens_table = 2131361893;
        public static int items = 2131361814;
        public static int sound_alert = 2131361886;
        public static int settings = 2131361885;
        public static int all_items_ready = 2131361792;
        public static int cancel = 2131361802;
        public static int qty = 2131361878;

        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2130837509;
        public static int black = 2130837506;
        public static int white = 2130837520;
        public static int kds_bg_dark = 2130837511;
        public static int kds_surface_dark = 2130837514;
        public static int kds_primary = 2130837512;
        public static int kds_primary_dark = 2130837513;
        public static int kds_accent = 2130837510;
        public static int kds_urgent_red = 2130837515;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230722;
        public static int ic_launcher_foreground = 2131230721;

        private mipmap() {}
    }

    public static final class raw {
        public static int newupdate = 2131296256;

        private raw() {}
    }

    public static final class xml {
        public static int file_paths = 2131558400;

        private xml() {}
    }

    public static final class style {
        public static int Theme_KitchenSideKDS = 2131427336;

        private style() {}
    }
}
