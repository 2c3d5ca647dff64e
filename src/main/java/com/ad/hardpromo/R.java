package com.ad.hardpromo;

public final class R {

    private R() {
    }

    public static final class anim {
        public static final int pinghard = 2130837505;

        private anim() {
        }
    }

    public static final class layout {
        public static final int ssd_activity_player = 2131165189;

        private layout() {
        }
    }

    public static final class color {
        public static final int darkFont = 2130903042;
        public static final int transparent = 2130903046;

        private color() {
        }
    }

    public static final class id {
        public final static int activity_player = 2131099650;
        public static final int close = 2131099654;
        public static final int download_button = 2131099655;
        public static final int game_title = 2131099656;
        public static final int icon = 2131099659;
        public static final int interstitial = 2131099660;
        public static final int sound_button = 2131099664;
        public static final int star1 = 2131099665;
        public static final int star2 = 2131099666;
        public static final int star3 = 2131099667;
        public static final int star4 = 2131099668;
        public static final int star5 = 2131099669;
        public static final int stars_container = 2131099670;
        public static final int video_downcounter = 2131099671;
        public static final int video_view = 2131099672;
        public static final int votes = 2131099673;

        private id() {
        }
    }

    public static final class drawable {
        public static final int btn_market = 2131034115;
        public static final int close_btn = 2131034116;
        public static final int download_button_back = 2131034117;
        public static final int empty_star = 2131034118;
        public static final int full_star = 2131034119;
        public static final int mute_button = 2131034124;
        public static final int no_internet = 2131034125;
        public static final int remove_ads_round = 2131034126;
        public static final int round = 2131034127;
        public static final int rounded_button = 2131034128;
        public static final int sound_off_btn = 2131034129;
        public static final int sound_on_btn = 2131034130;
        public static final int timer_back_1 = 2131034131;
        public static final int unmute_button = 2131034132;
        public final static int half_star = 2131034123;

        private drawable() {
        }
    }

    public static final class dimen {
        public final static int activity_horizontal_margin = 2130968576;
        public final static int activity_vertical_margin = 2130968577;
        public static final int ui_margin = 2130968578;

        private dimen() {
        }
    }
}
