package cn.fenvavia.tiantiantingdu;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099750;

        private color() {}
    }

    public static final class drawable {
        public static int authsdk_login_btn_bg = 2131230845;
        public static int authsdk_page_bg = 2131230846;
        public static int login_headphones = 2131230968;
        public static int profile_achievement = 2131231117;
        public static int profile_agreement = 2131231118;
        public static int profile_cache = 2131231119;
        public static int profile_default_avatar = 2131231120;
        public static int profile_delete = 2131231121;
        public static int profile_device = 2131231122;
        public static int profile_kefu = 2131231123;
        public static int profile_logout = 2131231124;
        public static int profile_password = 2131231125;
        public static int profile_privacy = 2131231126;
        public static int profile_recent = 2131231127;
        public static int profile_update = 2131231128;
        public static int profile_works = 2131231129;
        public static int pronunciation_uk = 2131231130;
        public static int pronunciation_us = 2131231131;
        public static int tab_animation = 2131231132;
        public static int tab_course = 2131231133;
        public static int tab_gift = 2131231134;
        public static int tab_listen = 2131231135;
        public static int tab_word = 2131231136;
        public static int train_cn_en = 2131231140;
        public static int train_dictation = 2131231141;
        public static int train_en_cn = 2131231142;
        public static int train_letter_spelling = 2131231143;
        public static int train_portable_listen = 2131231144;
        public static int train_review_plan = 2131231145;
        public static int train_specialized = 2131231146;
        public static int train_syllable_spelling = 2131231147;
        public static int train_word_book = 2131231148;
        public static int train_word_match = 2131231149;
        public static int train_word_reading_aloud = 2131231150;

        private drawable() {}
    }

    public static final class id {
        public static int video_follow_player_view = 2131362332;

        private id() {}
    }

    public static final class layout {
        public static int exo_player_minimal_controls = 2131558452;
        public static int video_follow_player = 2131558539;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_playstore = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {}
    }

    public static final class raw {
        public static int right = 2131820544;
        public static int wrong = 2131820545;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131886111;

        private string() {}
    }

    public static final class style {
        public static int Theme_TianTianTingDu = 2131952286;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int file_paths = 2132082690;
        public static int network_security_config = 2132082691;

        private xml() {}
    }
}
