package com.ellanex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f030004;

        private color() {}
    }

    public static final class drawable {
        public static int check = 0x7f050001;
        public static int envelope = 0x7f050002;
        public static int error = 0x7f050003;
        public static int eye = 0x7f050004;
        public static int eye_slash = 0x7f050005;
        public static int facebook_f = 0x7f050006;
        public static int google_g = 0x7f050007;
        public static int ic_bell = 0x7f050008;
        public static int ic_content = 0x7f05000f;
        public static int ic_home = 0x7f050010;
        public static int ic_launcher_foreground = 0x7f050011;
        public static int ic_notif_ellanex = 0x7f050012;
        public static int ic_sawtak = 0x7f050013;
        public static int ic_search = 0x7f050014;
        public static int ic_tools = 0x7f050015;
        public static int ic_users = 0x7f050016;
        public static int linkedin_in = 0x7f050017;
        public static int location_dot = 0x7f050018;
        public static int message = 0x7f050019;
        public static int reddit_alien = 0x7f050027;
        public static int sun_burning = 0x7f050028;
        public static int user = 0x7f050029;
        public static int whatsapp = 0x7f05002a;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }
}
