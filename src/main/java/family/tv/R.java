package family.tv;

public final class R {
    private R() {}

    public static final class string {
        public static int action_reset = 0x7f0b0000;
        public static int brave_audio_service_description = 0x7f0b0002;
        public static int catalog_artist = 0x7f0b000a;
        public static int catalog_back = 0x7f0b000b;
        public static int catalog_empty = 0x7f0b000c;
        public static int catalog_import = 0x7f0b000d;
        public static int catalog_local_only = 0x7f0b000e;
        public static int catalog_lookup_title = 0x7f0b000f;
        public static int catalog_refresh = 0x7f0b0010;
        public static int catalog_refresh_short = 0x7f0b0011;
        public static int catalog_search = 0x7f0b0012;
        public static int catalog_song = 0x7f0b0013;
        public static int catalog_title = 0x7f0b0014;
        public static int discover_duplicate = 0x7f0b001a;
        public static int discover_mine_empty = 0x7f0b001b;
        public static int discover_not_saved = 0x7f0b001c;
        public static int discover_removed = 0x7f0b001d;
        public static int discover_results_empty = 0x7f0b001e;
        public static int discover_saved = 0x7f0b001f;
        public static int discover_sync_off = 0x7f0b0020;
        public static int discovered = 0x7f0b0021;
        public static int filter_city = 0x7f0b0068;
        public static int filter_country = 0x7f0b0069;
        public static int filter_genre = 0x7f0b006a;
        public static int filter_state = 0x7f0b006b;
        public static int home_full_guide = 0x7f0b006c;
        public static int home_full_radio = 0x7f0b006d;
        public static int home_settings = 0x7f0b006e;
        public static int library_empty = 0x7f0b0071;
        public static int library_import = 0x7f0b0072;
        public static int library_remove = 0x7f0b0073;
        public static int library_subtitle = 0x7f0b0074;
        public static int library_title = 0x7f0b0075;
        public static int mv_approved_catalog = 0x7f0b00b5;
        public static int mv_back = 0x7f0b00b6;
        public static int mv_brave_link_failed = 0x7f0b00b7;
        public static int mv_favorites = 0x7f0b00b8;
        public static int mv_guide = 0x7f0b00b9;
        public static int mv_no_signal = 0x7f0b00ba;
        public static int mv_options = 0x7f0b00bb;
        public static int mv_radio_muted_hint = 0x7f0b00bc;
        public static int mv_return_to_radio = 0x7f0b00bd;
        public static int mv_settings = 0x7f0b00be;
        public static int mv_tools_title = 0x7f0b00bf;
        public static int nav_explore = 0x7f0b00c0;
        public static int nav_family_radio = 0x7f0b00c1;
        public static int nav_family_radio_detail = 0x7f0b00c2;
        public static int nav_favorites = 0x7f0b00c3;
        public static int nav_live_tv = 0x7f0b00c4;
        public static int nav_live_tv_detail = 0x7f0b00c5;
        public static int nav_musicvision = 0x7f0b00c6;
        public static int nav_musicvision_detail = 0x7f0b00c7;
        public static int nav_my_library = 0x7f0b00c8;
        public static int nav_my_library_detail = 0x7f0b00c9;
        public static int nav_player = 0x7f0b00ca;
        public static int nav_search_videos = 0x7f0b00cb;
        public static int nav_search_videos_detail = 0x7f0b00cc;
        public static int search_videos_action = 0x7f0b00d1;
        public static int search_videos_add_library = 0x7f0b00d2;
        public static int search_videos_brave_missing = 0x7f0b00d3;
        public static int search_videos_hint = 0x7f0b00d4;
        public static int search_videos_need_link = 0x7f0b00d5;
        public static int search_videos_need_query = 0x7f0b00d6;
        public static int search_videos_no_results = 0x7f0b00d7;
        public static int search_videos_title = 0x7f0b00d8;
        public static int smart_dj_configure = 0x7f0b00da;
        public static int smart_dj_off = 0x7f0b00db;
        public static int smart_dj_on = 0x7f0b00dc;
        public static int settings_save = 0x7f0b00dd;
        public static int found_you_cancel = 0x7f0b00de;

        private string() {}
    }

    public static final class drawable {
        public static int banner = 0x7f050000;
        public static int family_radio = 0x7f050052;
        public static int family_spotify = 0x7f050053;

        private drawable() {}
    }

    public static final class xml {
        public static int brave_audio_service = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
        public static int network_security_config = 0x7f0e0002;

        private xml() {}
    }
}
