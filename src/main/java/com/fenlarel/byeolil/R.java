package com.fenlarel.byeolil;

public final class R {
    private R() { }

    public static final class color {
        public static int byeolil_launcher_background = 0x7f020002;

        private color() { }
    }

    public static final class drawable {
        public static int byeolil_launcher_mark = 0x7f040000;
        public static int byeolil_launcher_mono = 0x7f040001;
        public static int byeolil_lockup = 0x7f040002;
        public static int byeolil_symbol = 0x7f040003;
        public static int byyou_icon = 0x7f040004;
        public static int byyou_launcher_mark = 0x7f040005;
        public static int byyou_notification = 0x7f040006;
        public static int byyou_wordmark = 0x7f040007;
        public static int ui_activity = 0x7f040014;
        public static int ui_arrow_left = 0x7f040015;
        public static int ui_audio_lines = 0x7f040016;
        public static int ui_battery = 0x7f040017;
        public static int ui_bell = 0x7f040018;
        public static int ui_bluetooth = 0x7f040019;
        public static int ui_calendar_days = 0x7f04001a;
        public static int ui_chevron_left = 0x7f04001b;
        public static int ui_chevron_right = 0x7f04001c;
        public static int ui_circle_check = 0x7f04001d;
        public static int ui_clock = 0x7f04001e;
        public static int ui_footprints = 0x7f04001f;
        public static int ui_heart = 0x7f040020;
        public static int ui_house = 0x7f040021;
        public static int ui_info = 0x7f040022;
        public static int ui_link = 0x7f040023;
        public static int ui_map_pin = 0x7f040024;
        public static int ui_phone = 0x7f040025;
        public static int ui_plus = 0x7f040026;
        public static int ui_radio = 0x7f040027;
        public static int ui_refresh_cw = 0x7f040028;
        public static int ui_route = 0x7f040029;
        public static int ui_settings = 0x7f04002a;
        public static int ui_shield_check = 0x7f04002b;
        public static int ui_triangle_alert = 0x7f04002c;
        public static int ui_users = 0x7f04002d;
        public static int ui_watch = 0x7f04002e;

        private drawable() { }
    }

    public static final class font {
        public static int pretendard_bold = 0x7f050000;
        public static int pretendard_gov_bold = 0x7f050001;
        public static int pretendard_gov_regular = 0x7f050002;
        public static int pretendard_gov_semibold = 0x7f050003;
        public static int pretendard_regular = 0x7f050004;
        public static int pretendard_semibold = 0x7f050005;

        private font() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() { }
    }

    public static final class xml {
        public static int network_security_config = 0x7f0e0000;

        private xml() { }
    }
}
