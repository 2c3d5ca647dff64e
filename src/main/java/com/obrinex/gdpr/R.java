package com.obrinex.gdpr;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int button_style = 0x7f010000;
        public static final int button_style_cancel = 0x7f010001;
        public static final int layout_style = 0x7f010002;
        public static final int text_view_style = 0x7f010003;
        public static final int title_color = 0x7f010004;

        private attr() {
        }
    }

    public static final class color {
        public static final int amazon_accent = 0x7f030000;
        public static final int amazon_base = 0x7f030001;
        public static final int google_accent = 0x7f030003;
        public static final int google_base = 0x7f030004;
        public static final int google_disagree = 0x7f030005;

        private color() {
        }
    }

    public static final class drawable {
        public static final int amazon_button = 0x7f050000;
        public static final int amazon_layout = 0x7f050001;
        public static final int google_button = 0x7f050008;
        public static final int google_button_disagree = 0x7f050009;
        public static final int google_layout = 0x7f05000a;

        private drawable() {
        }
    }

    public static final class id {
        public static final int SCROLLER_ID = 0x7f060000;
        public static final int activity_start = 0x7f060003;
        public static final int back_policy_button = 0x7f060004;
        public static final int gdpr_activity_text = 0x7f060009;
        public static final int gdpr_webview = 0x7f06000a;
        public static final int policy_agree_button = 0x7f06000d;
        public static final int policy_disagree_button = 0x7f06000e;
        public static final int policy_okay_button = 0x7f06000f;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_gdpr_base_full = 0x7f070001;
        public static final int activity_gdpr_base_single = 0x7f070002;
        public static final int activity_gdpr_register = 0x7f070004;

        private layout() {
        }
    }

    public static final class string {
        public static final int agree_policy_button = 0x7f0a0000;
        public static final int back_policy_button = 0x7f0a0002;
        public static final int cancel_policy_button = 0x7f0a0003;
        public static final int gdpr_activity_text = 0x7f0a0005;
        public static final int ok_policy_button = 0x7f0a0006;

        private string() {
        }
    }

    public static final class style {
        public static final int Amazon = 0x7f0b0000;
        public static final int Amazon_BaseLayout = 0x7f0b0001;
        public static final int Amazon_Button = 0x7f0b0002;
        public static final int Amazon_TextView = 0x7f0b0003;
        public static final int Base = 0x7f0b0004;
        public static final int Google = 0x7f0b0006;
        public static final int Google_BaseLayout = 0x7f0b0007;
        public static final int Google_Button = 0x7f0b0008;
        public static final int Google_ButtonCancel = 0x7f0b0009;
        public static final int Google_TextView = 0x7f0b000a;

        private style() {
        }
    }
}
