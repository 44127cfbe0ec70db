package com.ralbenex.store;

public final class R {

    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int consent_root = 2131230870;
        public static int header_block = 2131230962;
        public static int tv_screen_title = 2131231284;
        public static int tv_screen_subtitle = 2131231283;
        public static int progress_container = 2131231133;
        public static int tv_progress_label = 2131231281;
        public static int tv_progress_summary = 2131231282;
        public static int v_progress_bar = 2131231295;
        public static int progress_step_root = 2131231138;
        public static int progress_step_0 = 2131231135;
        public static int progress_step_1 = 2131231136;
        public static int progress_step_2 = 2131231137;
        public static int permissions_root = 2131231125;
        public static int permission_card_root = 2131231124;
        public static int permission_card_0 = 2131231121;
        public static int permission_card_1 = 2131231122;
        public static int permission_card_2 = 2131231123;
        public static int iv_icon = 2131230990;
        public static int icon_container = 2131230973;
        public static int tv_title = 2131231289;
        public static int tv_desc = 2131231271;
        public static int tv_status_badge = 2131231285;
        public static int btn_grant = 2131230835;
        public static int tv_info_device = 2131231277;
        public static int tv_info_app = 2131231274;
        public static int tv_info_android = 2131231273;
        public static int tv_info_battery = 2131231275;
        public static int tv_info_network = 2131231278;
        public static int tv_info_carrier = 2131231276;
        public static int offline_root = 2131231086;
        public static int tv_status_text = 2131231286;
        public static int btn_register = 2131230839;
        public static int tv_error = 2131231272;
        public static int btn_retry = 2131230840;
        public static int btn_network_settings = 2131230838;
        public static int login_root = 2131231004;
        public static int et_email = 2131230931;
        public static int et_password = 2131230932;
        public static int btn_login = 2131230837;
        public static int btn_guest = 2131230836;
        public static int tv_terms_text = 2131231288;
        public static int tv_privacy_text = 2131231280;
        public static int btn_skip = 2131230841;
        public static int tv_terms_link = 2131231287;
        public static int tv_privacy_link = 2131231279;
        public static int splash_root = 2131231192;
        public static int cb_terms = 2131230849;
        public static int cb_privacy = 2131230848;
        public static int btn_continue = 2131230834;
        public static int progress_bar = 2131231131;
        public static int tv_connection_state = 2131231270;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_splash = 2131427363;
        public static int activity_consent = 2131427356;
        public static int permission_progress_step = 2131427448;
        public static int activity_login = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_permissions = 2131427362;
        public static int permission_card_modern = 2131427447;
        public static int permission_card = 2131427446;
        public static int activity_offline = 2131427361;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int splash_bg = 2131165474;
        public static int splash = 2131165473;
        public static int sky_original_logo = 2131165472;
        public static int icon_circle_bg = 2131165391;
        public static int badge_denied = 2131165306;
        public static int badge_granted = 2131165307;
        public static int badge_pending = 2131165308;
        public static int bg_chip_denied = 2131165310;
        public static int bg_chip_granted = 2131165311;
        public static int bg_chip_neutral = 2131165312;
        public static int bg_chip_on_dark = 2131165313;
        public static int bg_chip_settings = 2131165314;
        public static int bg_icon_circle = 2131165315;
        public static int bg_info_note = 2131165316;
        public static int bg_logo_holder = 2131165317;
        public static int bg_bottom_bar = 2131165309;
        public static int bg_permissions_header = 2131165318;
        public static int ic_camera = 2131165365;
        public static int ic_check_circle = 2131165366;
        public static int ic_check_small = 2131165367;
        public static int ic_launcher_background = 2131165373;
        public static int ic_launcher_foreground = 2131165374;
        public static int ic_location = 2131165375;
        public static int ic_media = 2131165379;
        public static int ic_notifications = 2131165385;
        public static int ic_storage = 2131165387;
        public static int ic_wifi_off = 2131165389;
        public static int sdt_group_logo = 2131165465;
        public static int shape_progress_bg = 2131165467;
        public static int shape_progress_fill = 2131165468;
        public static int shape_segment_active = 2131165469;
        public static int shape_segment_done = 2131165470;
        public static int shape_segment_pending = 2131165471;
        public static int btn_outline = 2131165323;
        public static int shape_pending_dot = 2131165466;
        public static int btn_secondary = 2131165329;
        public static int btn_primary = 2131165324;
    }

    public static final class color {
        private color() {
        }

        public static int denied_text = 2131034177;
        public static int granted_bg = 2131034224;
        public static int granted_text = 2131034225;
        public static int ic_launcher_background = 2131034228;
        public static int optional_text = 2131035056;
        public static int primary = 2131035057;
        public static int primary_dark = 2131035058;
        public static int primary_light = 2131035061;
        public static int progress_text = 2131035068;
        public static int segment_active_label = 2131035075;
        public static int segment_done_label = 2131035076;
        public static int segment_pending_label = 2131035077;
        public static int settings_text = 2131035078;
    }

    public static final class string {
        private string() {
        }

        public static int title_activity_main = 2131755207;
        public static int app_name = 2131755036;
        public static int permission_location = 2131755198;
        public static int powered_by_sdt = 2131755199;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher_round = 2131558403;
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme_NoActionBar = 2131820556;
        public static int SplashTheme = 2131820995;
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBarLaunch = 2131820557;
    }

    public static final class animator {
        private animator() {
        }

        public static int button_elevation = 2130837504;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 2131951616;
        public static int file_paths = 2131951617;
        public static int network_security_config = 2131951625;
    }
}
