package com.ad.crosspromo;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static final int ping = 0x7f020000;
    }

    public static final class color {
        private color() {
        }

        public static final int darkFont = 0x7f030002;
        public static final int transparent = 0x7f030006;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int close_btn = 0x7f050004;
        public static final int download_button_back = 0x7f050005;
        public static final int empty_star = 0x7f050006;
        public static final int full_star = 0x7f050007;
        public static final int half_star = 0x7f05000b;
        public static final int mute_button = 0x7f05000c;
        public static final int remove_ads_round = 0x7f05000e;
        public static final int round = 0x7f05000f;
        public static final int rounded_button = 0x7f050010;
        public static final int sound_off_btn = 0x7f050011;
        public static final int sound_on_btn = 0x7f050012;
        public static final int timer_back_1 = 0x7f050013;
        public static final int unmute_button = 0x7f050014;
    }

    public static final class id {
        private id() {
        }

        public static final int activity_player = 0x7f060002;
        public static final int close = 0x7f060006;
        public static final int download_button = 0x7f060007;
        public static final int game_title = 0x7f060008;
        public static final int icon = 0x7f06000b;
        public static final int interstitial = 0x7f06000c;
        public static final int sound_button = 0x7f060010;
        public static final int star1 = 0x7f060011;
        public static final int star2 = 0x7f060012;
        public static final int star3 = 0x7f060013;
        public static final int star4 = 0x7f060014;
        public static final int star5 = 0x7f060015;
        public static final int stars_container = 0x7f060016;
        public static final int video_downcounter = 0x7f060017;
        public static final int video_view = 0x7f060018;
        public static final int votes = 0x7f060019;
    }

    public static final class layout {
        private layout() {
        }

        public static final int ssd_activity_player = 0x7f070005;
        public static final int ssd_activity_player_ = 0x7f070006;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f0a0001;
    }
}
