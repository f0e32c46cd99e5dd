package com.renvozo.ibon;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int top_layout = 2131365549;
        public static final int upload_success_back_iv = 2131366159;
        public static final int upload_success_price_tv = 2131366161;
        public static final int upload_success_qrcode_iv = 2131366162;
        public static final int img_no_0 = 2131363297;
        public static final int img_no_1 = 2131363298;
        public static final int img_no_2 = 2131363299;
        public static final int img_no_3 = 2131363300;
        public static final int img_no_4 = 2131363301;
        public static final int img_no_5 = 2131363302;
        public static final int img_no_6 = 2131363303;
        public static final int img_no_7 = 2131363304;
        public static final int img_no_8 = 2131363305;
        public static final int img_no_9 = 2131363306;

        public static final int iv_ibon_logo = 2131363514;
        public static final int rl_ibon_paper = 2131364852;
        public static final int rl_ibon_tips = 2131364853;
        public static final int rl_ad_content = 2131364794;
        public static final int tv_ibon_ad = 2131365797;
        public static final int tv_ibon_tip0 = 2131365798;
        public static final int tv_ibon_tip1 = 2131365799;
        public static final int tv_ibon_tip2 = 2131365800;
        public static final int btn_ibon_back_button = 2131362223;
        public static final int upload_success_screenshot_btn = 2131366163;
        public static final int line = 2131363723;
        public static final int toast_text = 2131365517;
        public static final int toast_title = 2131365519;
        public static final int btn_upload_confirm = 2131362341;
        public static final int empty_view_1 = 2131362823;
        public static final int empty_view_2 = 2131362824;
        public static final int empty_view_3 = 2131362825;
        public static final int empty_view_4 = 2131362826;
        public static final int civ_picture_content = 2131362438;
        public static final int upload_success_picture_size_tv = 2131366160;
        public static final int print_step = 2131364372;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ibon_img_no_0 = 2131231544;
        public static final int ibon_img_no_1 = 2131231545;
        public static final int ibon_img_no_2 = 2131231546;
        public static final int ibon_img_no_3 = 2131231547;
        public static final int ibon_img_no_4 = 2131231548;
        public static final int ibon_img_no_5 = 2131231549;
        public static final int ibon_img_no_6 = 2131231550;
        public static final int ibon_img_no_7 = 2131231551;
        public static final int ibon_img_no_8 = 2131231552;
        public static final int ibon_img_no_9 = 2131231553;
        public static final int ibon_selfiecity_logo = 2131231558;
        public static final int selfiecity_title_ic = 2131233525;
        public static final int ibon_qrcode_bg = 2131231557;
        public static final int ibon_pincode_line = 2131231555;
        public static final int ibon_price = 2131231556;
        public static final int ibon_size = 2131231559;
        public static final int common_back_ic_normal = 2131231056;
        public static final int common_back_ic_pressed = 2131231057;
        public static final int ibon_bg_top = 2131231543;
        public static final int ibon_bg_down = 2131231542;
        public static final int ibon_tip2_image = 2131231560;
        public static final int common_goback_ic_sel = 2131231059;
        public static final int ibon_paper_background = 2131231554;
        public static final int ibon_upload_btn_bg_sel = 2131231562;
        public static final int upload_success_tips_arraw_ic = 2131233598;
        public static final int upload_success_tips_dot_ic = 2131233599;
        public static final int upload_success_tips_info = 2131233601;
        public static final int upload_success_tips_ibon_ic = 2131233600;
        public static final int ibon_toast_bg = 2131231561;
        public static final int ic_launcher = 2131231582;
    }

    public static final class layout {
        private layout() {
        }

        public static final int common_toast_view = 2131558591;
        public static final int upload_image_to_ibon_activity = 2131559764;
        public static final int seven_eleven_upload_success_activity = 2131559739;
    }

    public static final class string {

        private string() {
        }

        public static final int seven_eleven_tip_0 = 2131954618;
        public static final int seven_eleven_tip_1 = 2131954619;
        public static final int seven_eleven_is_uploading_1 = 2131954615;
        public static final int seven_eleven_picture_unavailable = 2131954616;
        public static final int seven_eleven_ad = 2131954612;
        public static final int seven_eleven_confirm_upload = 2131954613;
        public static final int seven_eleven_is_uploading = 2131954614;
        public static final int seven_eleven_please_waiting = 2131954617;
        public static final int seven_eleven_tip_2 = 2131954620;
        public static final int seven_eleven_tip_2_2 = 2131954621;
        public static final int seven_eleven_upload_failed = 2131954622;
        public static final int seven_eleven_upload_failed_net_problem = 2131954623;
        public static final int seven_eleven_upload_net_problem = 2131954624;
        public static final int seven_eleven_upload_success_bottom_tips = 2131954625;
        public static final int seven_eleven_upload_success_info = 2131954626;
        public static final int seven_eleven_upload_success_picture_code = 2131954627;
        public static final int seven_eleven_upload_success_picture_screenshot = 2131954628;
        public static final int seven_eleven_upload_success_picture_size = 2131954629;
        public static final int seven_eleven_upload_success_picture_tips1 = 2131954630;
        public static final int seven_eleven_upload_success_picture_tips2_part_1 = 2131954631;
        public static final int seven_eleven_upload_success_picture_tips2_part_2 = 2131954632;
        public static final int seven_eleven_upload_success_picture_tips2_part_3 = 2131954633;
        public static final int seven_eleven_upload_success_price_free = 2131954634;
        public static final int seven_eleven_upload_success_price_pay = 2131954635;
        public static final int seven_eleven_upload_success_price_pay_no_free = 2131954636;
        public static final int seven_eleven_upload_success_price_pay_online_text = 2131954637;
        public static final int seven_eleven_upload_success_save_failure = 2131954638;
        public static final int seven_eleven_upload_success_save_success = 2131954639;
        public static final int app_name = 2131951880;
        public static final int processing = 2131954522;
    }

    public static final class style {

        private style() {
        }

        public static final int upload_success_textview_style = 2132018160;
        public static final int upload_success_tips_textview_style = 2132018161;
        public static final int prompt_dialog = 2132018137;

    }

    public static final class dimen {
        private dimen() {
        }

        public static final int activity_horizontal_margin = 2131165292;
        public static final int activity_vertical_margin = 2131165293;
        public static final int double_click_distance = 2131165455;
    }

    public static final class color {

        private color() {
        }

        public static final int coloreff8179 = 2131099945;
        public static final int colorf0f0f0 = 2131099946;
        public static final int color585858 = 2131099819;
        public static final int color353437_80 = 2131099817;
        public static final int color828282 = 2131099821;
        public static final int color818083 = 2131099820;
        public static final int colore5e5e5 = 2131099943;
        public static final int colorff7168 = 2131099948;
        public static final int colorAccent = 2131099823;
        public static final int colorPrimary = 2131099825;
        public static final int colorPrimaryDark = 2131099826;
        public static final int gray = 2131100067;
        public static final int black = 2131099731;
        public static final int black_10 = 2131099745;
        public static final int black_15 = 2131099746;
        public static final int black_30 = 2131099747;
        public static final int black_35 = 2131099748;
        public static final int black_40 = 2131099749;
        public static final int black_50 = 2131099750;
        public static final int black_60 = 2131099751;
        public static final int black_70 = 2131099752;
        public static final int black_80 = 2131099753;
        public static final int black_90 = 2131099754;
        public static final int white_5 = 2131100613;
        public static final int white_10 = 2131100609;
        public static final int white_20 = 2131100610;
        public static final int white_30 = 2131100611;
        public static final int white_40 = 2131100612;
        public static final int white_50 = 2131100614;
        public static final int white_60 = 2131100615;
        public static final int white_70 = 2131100617;
        public static final int white_90 = 2131100618;
        public static final int seven_eleven_tip_color1 = 2131100517;
        public static final int seven_eleven_tip_color2 = 2131100518;
        public static final int seven_eleven_tip_color3 = 2131100519;
        public static final int seven_eleven_tip_color4 = 2131100520;
        public static final int white = 2131100595;
        public static final int black20 = 2131099734;
        public static final int light_blue = 2131100153;
        public static final int line_D5D5D5 = 2131100154;
        public static final int bg_EBECF0 = 2131099730;
        public static final int text_FD4966 = 2131100538;
        public static final int text_6F7883 = 2131100537;

        public static final int seven_eleven_confirm_upload = 2131100514;
        public static final int seven_eleven_confirm_upload_prsd = 2131100515;
        public static final int seven_eleven_line_color = 2131100516;
        public static final int btn_ensure = 2131099768;
        public static final int btn_ensure_press = 2131099769;
        public static final int transet = 2131100548;
    }
}
