package com.lorneto.qingcos;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
        public static int permission_explanation_background = 2131165421;
        public static int retry_button_background = 2131165422;
    }

    public static final class id {
        private id() {
        }

        public static int btn_select_image = 2131230829;
        public static int iv_back = 2131230975;
        public static int main = 2131230989;
        public static int no_network_description = 2131231063;
        public static int no_network_image = 2131231064;
        public static int no_network_layout = 2131231065;
        public static int no_network_page = 2131231066;
        public static int no_network_title = 2131231067;
        public static int retry_button = 2131231117;
        public static int retry_button_text = 2131231118;
        public static int retry_loading = 2131231119;
        public static int webview = 2131231257;
        public static int zxing_barcode_scanner = 2131231269;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
        public static int activity_qrcode = 2131427357;
        public static int camera_permission_explanation_overlay = 2131427358;
        public static int location_permission_explanation_overlay = 2131427382;
        public static int no_network_page = 2131427434;
        public static int permission_explanation_overlay = 2131427450;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int arrow_left = 2131558400;
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_round = 2131558402;
        public static int qingcos_logo = 2131558403;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131755036;
        public static int camera_permission_message = 2131755052;
        public static int camera_permission_title = 2131755053;
        public static int location_permission_message = 2131755080;
        public static int location_permission_title = 2131755081;
        public static int no_network_image_desc = 2131755182;
        public static int storage_permission_message = 2131755195;
        public static int storage_permission_title = 2131755196;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_Nineoraandroid = 2131820664;
        public static int JPushTheme = 2131820836;
        public static int Theme_Nineoraandroid = 2131821180;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int network_security_config = 2131951619;
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int white = 2131034887;
    }
}
