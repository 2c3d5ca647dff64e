package com.fendaro.BouncingBallsgp;

public final class R {
    private R() {}

    public static final class anim {
        public static final int ping = 0x7f020000;
        public static final int pinghard = 0x7f020001;

        private anim() {}
    }

    public static final class attr {
        public static final int button_style = 0x7f010000;
        public static final int button_style_cancel = 0x7f010001;
        public static final int layout_style = 0x7f010002;
        public static final int text_view_style = 0x7f010003;
        public static final int title_color = 0x7f010004;

        private attr() {}
    }

    public static final class color {
        public static final int amazon_accent = 0x7f030000;
        public static final int amazon_base = 0x7f030001;
        public static final int darkFont = 0x7f030002;
        public static final int google_accent = 0x7f030003;
        public static final int google_base = 0x7f030004;
        public static final int google_disagree = 0x7f030005;
        public static final int transparent = 0x7f030006;

        private color() {}
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f040000;
        public static final int activity_vertical_margin = 0x7f040001;
        public static final int ui_margin = 0x7f040002;

        private dimen() {}
    }

    public static final class drawable {
        public static final int amazon_button = 0x7f050000;
        public static final int amazon_layout = 0x7f050001;
        public static final int app_banner = 0x7f050002;
        public static final int btn_market = 0x7f050003;
        public static final int close_btn = 0x7f050004;
        public static final int download_button_back = 0x7f050005;
        public static final int empty_star = 0x7f050006;
        public static final int full_star = 0x7f050007;
        public static final int google_button = 0x7f050008;
        public static final int google_button_disagree = 0x7f050009;
        public static final int google_layout = 0x7f05000a;
        public static final int half_star = 0x7f05000b;
        public static final int mute_button = 0x7f05000c;
        public static final int no_internet = 0x7f05000d;
        public static final int remove_ads_round = 0x7f05000e;
        public static final int round = 0x7f05000f;
        public static final int rounded_button = 0x7f050010;
        public static final int sound_off_btn = 0x7f050011;
        public static final int sound_on_btn = 0x7f050012;
        public static final int timer_back_1 = 0x7f050013;
        public static final int unmute_button = 0x7f050014;

        private drawable() {}
    }

    public static final class id {
        public static final int SCROLLER_ID = 0x7f060000;
        public static final int accept_policy_button = 0x7f060001;
        public static final int activity_player = 0x7f060002;
        public static final int activity_start = 0x7f060003;
        public static final int back_policy_button = 0x7f060004;
        public static final int cancel_policy_button = 0x7f060005;
        public static final int close = 0x7f060006;
        public static final int download_button = 0x7f060007;
        public static final int game_title = 0x7f060008;
        public static final int gdpr_activity_text = 0x7f060009;
        public static final int gdpr_webview = 0x7f06000a;
        public static final int icon = 0x7f06000b;
        public static final int interstitial = 0x7f06000c;
        public static final int policy_agree_button = 0x7f06000d;
        public static final int policy_disagree_button = 0x7f06000e;
        public static final int policy_okay_button = 0x7f06000f;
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

        private id() {}
    }

    public static final class layout {
        public static final int activity_gdpr = 0x7f070000;
        public static final int activity_gdpr_base_full = 0x7f070001;
        public static final int activity_gdpr_base_single = 0x7f070002;
        public static final int activity_gdpr_full = 0x7f070003;
        public static final int activity_gdpr_register = 0x7f070004;
        public static final int ssd_activity_player = 0x7f070005;
        public static final int ssd_activity_player_ = 0x7f070006;

        private layout() {}
    }

    public static final class mipmap {
        public static final int app_background_icon = 0x7f080000;
        public static final int app_foreground_icon = 0x7f080001;
        public static final int app_icon = 0x7f080002;
        public static final int app_icon_round = 0x7f080003;
        public static final int app_round_icon = 0x7f080004;

        private mipmap() {}
    }

    public static final class raw {
        public static final int bab7ccf21ae9b4ec682b6a47655204e93 = 0x7f090000;

        private raw() {}
    }

    public static final class string {
        public static final int agree_policy_button = 0x7f0a0000;
        public static final int app_name = 0x7f0a0001;
        public static final int back_policy_button = 0x7f0a0002;
        public static final int cancel_policy_button = 0x7f0a0003;
        public static final int game_view_content_description = 0x7f0a0004;
        public static final int gdpr_activity_text = 0x7f0a0005;
        public static final int ok_policy_button = 0x7f0a0006;

        private string() {}
    }

    public static final class style {
        public static final int Amazon = 0x7f0b0000;
        public static final int Amazon_BaseLayout = 0x7f0b0001;
        public static final int Amazon_Button = 0x7f0b0002;
        public static final int Amazon_TextView = 0x7f0b0003;
        public static final int Base = 0x7f0b0004;
        public static final int BaseUnityTheme = 0x7f0b0005;
        public static final int Google = 0x7f0b0006;
        public static final int Google_BaseLayout = 0x7f0b0007;
        public static final int Google_Button = 0x7f0b0008;
        public static final int Google_ButtonCancel = 0x7f0b0009;
        public static final int Google_TextView = 0x7f0b000a;
        public static final int UnityThemeSelector = 0x7f0b000b;
        public static final int UnityThemeSelector_Translucent = 0x7f0b000c;

        private style() {}
    }
}
