package com.jaldanex.umbra;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131689502;
        public static int brand = 2131689510;
        public static int subtitle = 2131689677;
        public static int status_disconnected = 2131689672;
        public static int status_connecting = 2131689671;
        public static int status_connected = 2131689670;
        public static int status_error = 2131689673;
        public static int status_sub_empty = 2131689675;
        public static int status_sub_ready = 2131689676;
        public static int status_sub_connecting = 2131689674;
        public static int connect = 2131689525;
        public static int disconnect = 2131689528;
        public static int section_active = 2131689663;
        public static int section_info = 2131689664;
        public static int meta_name = 2131689583;
        public static int meta_status = 2131689586;
        public static int meta_since = 2131689585;
        public static int meta_ip = 2131689582;
        public static int meta_dns = 2131689581;
        public static int meta_server = 2131689584;
        public static int active_badge = 2131689499;
        public static int server_unset = 2131689666;
        public static int section_profiles = 2131689665;
        public static int import_creds = 2131689540;
        public static int add_profile = 2131689500;
        public static int import_file = 2131689541;
        public static int creds_hint = 2131689526;
        public static int delete = 2131689527;
        public static int cabinet = 2131689512;
        public static int cabinet_url = 2131689513;
        public static int brand_by = 2131689511;
        public static int hide = 2131689537;
        public static int version_fmt = 2131689679;
        public static int footer_hint = 2131689536;
        public static int toast_saved = 2131689678;
        public static int err_delete_active_connected = 2131689529;
        public static int err_switch_while_connected = 2131689530;
        public static int no_profiles = 2131689649;
        public static int notification_title = 2131689653;
        public static int notification_text = 2131689652;
        public static int notification_disconnect = 2131689651;
        public static int notification_channel = 2131689650;
    }

    public static final class color {
        private color() {}
        public static int bg0 = 2131034149;
        public static int bg1 = 2131034150;
        public static int panel = 2131034875;
        public static int line = 2131034215;
        public static int input = 2131034214;
        public static int ink = 2131034213;
        public static int muted = 2131034870;
        public static int accent = 2131034137;
        public static int accent_dim = 2131034139;
        public static int accent2 = 2131034138;
        public static int ok = 2131034873;
        public static int bad = 2131034148;
        public static int on_accent = 2131034874;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_button_accent_ghost = 2131165305;
        public static int bg_button_ghost = 2131165306;
        public static int bg_button_primary = 2131165307;
        public static int bg_dot = 2131165308;
        public static int bg_dot_bad = 2131165309;
        public static int bg_dot_ok = 2131165310;
        public static int bg_input = 2131165311;
        public static int bg_panel = 2131165312;
        public static int bg_profile = 2131165313;
        public static int bg_profile_active = 2131165314;
        public static int bg_window = 2131165315;
        public static int ic_launcher_foreground = 2131165339;
        public static int ic_stat_umbra = 2131165348;
    }

    public static final class id {
        private id() {}
        public static int statusDot = 2131231159;
        public static int statusTitle = 2131231161;
        public static int statusSub = 2131231160;
        public static int toggleButton = 2131231202;
        public static int infoToggle = 2131230955;
        public static int importBox = 2131230949;
        public static int activeMeta = 2131230789;
        public static int infoMeta = 2131230954;
        public static int credsInput = 2131230856;
        public static int importButton = 2131230950;
        public static int addButton = 2131230792;
        public static int fileButton = 2131230909;
        public static int hideImportButton = 2131230935;
        public static int profilesEmpty = 2131231088;
        public static int profilesList = 2131231089;
        public static int versionText = 2131231222;
        public static int cabinetButton = 2131230821;
        public static int errorText = 2131230903;
        public static int profileLabel = 2131231086;
        public static int profileServer = 2131231087;
        public static int profileDelete = 2131231085;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int item_profile = 2131427375;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class style {
        private style() {}
        public static int Widget_Umbra_Button = 2131756135;
        public static int Theme_Umbra = 2131755636;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131886080;
    }
}
