package com.sylenia.tripod;

public final class R {

    public static final class anim {
           public static final int bb_slide_down = 2131034122;
           public static final int bb_slide_up = 2131034123;
    }

    public static final class attr {
           public static final int fontName = 2130772298;
    }

    public static final class color {
           public static final int AliceBlue = 2131623936;
           public static final int AntiqueWhite = 2131623937;
           public static final int Aqua = 2131623938;
           public static final int Aquamarine = 2131623939;
           public static final int Azure = 2131623940;
           public static final int Beige = 2131623941;
           public static final int Bisque = 2131623942;
           public static final int Black = 2131623943;
           public static final int BlanchedAlmond = 2131623944;
           public static final int Blue = 2131623945;
           public static final int BlueViolet = 2131623946;
           public static final int Brown = 2131623947;
           public static final int BurlyWood = 2131623948;
           public static final int CadetBlue = 2131623949;
           public static final int Chartreuse = 2131623950;
           public static final int Chocolate = 2131623951;
           public static final int Coral = 2131623952;
           public static final int CornflowerBlue = 2131623953;
           public static final int Cornsilk = 2131623954;
           public static final int Crimson = 2131623955;
           public static final int Cyan = 2131623956;
           public static final int DarkBlue = 2131623957;
           public static final int DarkCyan = 2131623958;
           public static final int DarkGoldenrod = 2131623959;
           public static final int DarkGray = 2131623960;
           public static final int DarkGreen = 2131623961;
           public static final int DarkKhaki = 2131623962;
           public static final int DarkMagenta = 2131623963;
           public static final int DarkOliveGreen = 2131623964;
           public static final int DarkOrange = 2131623965;
           public static final int DarkOrchid = 2131623966;
           public static final int DarkRed = 2131623967;
           public static final int DarkSalmon = 2131623968;
           public static final int DarkSeaGreen = 2131623969;
           public static final int DarkSlateBlue = 2131623970;
           public static final int DarkSlateGray = 2131623971;
           public static final int DarkTurquoise = 2131623972;
           public static final int DarkViolet = 2131623973;
           public static final int DeepPink = 2131623974;
           public static final int DeepSkyBlue = 2131623975;
           public static final int DimGray = 2131623976;
           public static final int DodgerBlue = 2131623977;
           public static final int FireBrick = 2131623978;
           public static final int FloralWhite = 2131623979;
           public static final int ForestGreen = 2131623980;
           public static final int Fuchsia = 2131623981;
           public static final int Gainsboro = 2131623982;
           public static final int GhostWhite = 2131623983;
           public static final int Gold = 2131623984;
           public static final int Goldenrod = 2131623985;
           public static final int Gray = 2131623986;
           public static final int Green = 2131623987;
           public static final int GreenYellow = 2131623988;
           public static final int Honeydew = 2131623989;
           public static final int HotPink = 2131623990;
           public static final int IndianRed = 2131623991;
           public static final int Indigo = 2131623992;
           public static final int Ivory = 2131623993;
           public static final int Khaki = 2131623994;
           public static final int Lavender = 2131623995;
           public static final int LavenderBlush = 2131623996;
           public static final int LawnGreen = 2131623997;
           public static final int LemonChiffon = 2131623998;
           public static final int LightBlue = 2131623999;
           public static final int LightCoral = 2131624000;
           public static final int LightCyan = 2131624001;
           public static final int LightGoldenrodYellow = 2131624002;
           public static final int LightGreen = 2131624003;
           public static final int LightGrey = 2131624004;
           public static final int LightPink = 2131624005;
           public static final int LightSalmon = 2131624006;
           public static final int LightSeaGreen = 2131624007;
           public static final int LightSkyBlue = 2131624008;
           public static final int LightSlateGray = 2131624009;
           public static final int LightSteelBlue = 2131624010;
           public static final int LightYellow = 2131624011;
           public static final int Lime = 2131624012;
           public static final int LimeGreen = 2131624013;
           public static final int Linen = 2131624014;
           public static final int Magenta = 2131624015;
           public static final int Maroon = 2131624016;
           public static final int MediumAquamarine = 2131624017;
           public static final int MediumBlue = 2131624018;
           public static final int MediumOrchid = 2131624019;
           public static final int MediumPurple = 2131624020;
           public static final int MediumSeaGreen = 2131624021;
           public static final int MediumSlateBlue = 2131624022;
           public static final int MediumSpringGreen = 2131624023;
           public static final int MediumTurquoise = 2131624024;
           public static final int MediumVioletRed = 2131624025;
           public static final int MidnightBlue = 2131624026;
           public static final int MintCream = 2131624027;
           public static final int MistyRose = 2131624028;
           public static final int Moccasin = 2131624029;
           public static final int NavajoWhite = 2131624030;
           public static final int Navy = 2131624031;
           public static final int OldLace = 2131624032;
           public static final int Olive = 2131624033;
           public static final int OliveDrab = 2131624034;
           public static final int Orange = 2131624035;
           public static final int OrangeRed = 2131624036;
           public static final int Orchid = 2131624037;
           public static final int PaleGoldenrod = 2131624038;
           public static final int PaleGreen = 2131624039;
           public static final int PaleTurquoise = 2131624040;
           public static final int PaleVioletRed = 2131624041;
           public static final int PapayaWhip = 2131624042;
           public static final int PeachPuff = 2131624043;
           public static final int Peru = 2131624044;
           public static final int Pink = 2131624045;
           public static final int Plum = 2131624046;
           public static final int PowderBlue = 2131624047;
           public static final int Purple = 2131624048;
           public static final int Red = 2131624049;
           public static final int RosyBrown = 2131624050;
           public static final int RoyalBlue = 2131624051;
           public static final int SaddleBrown = 2131624052;
           public static final int Salmon = 2131624053;
           public static final int SandyBrown = 2131624054;
           public static final int SeaGreen = 2131624055;
           public static final int Seashell = 2131624056;
           public static final int Sienna = 2131624057;
           public static final int Silver = 2131624058;
           public static final int SkyBlue = 2131624059;
           public static final int SlateBlue = 2131624060;
           public static final int SlateGray = 2131624061;
           public static final int Snow = 2131624062;
           public static final int SpringGreen = 2131624063;
           public static final int SteelBlue = 2131624064;
           public static final int Tan = 2131624065;
           public static final int Teal = 2131624066;
           public static final int Thistle = 2131624067;
           public static final int Tomato = 2131624068;
           public static final int Turquoise = 2131624069;
           public static final int Violet = 2131624070;
           public static final int Wheat = 2131624071;
           public static final int White = 2131624072;
           public static final int WhiteSmoke = 2131624073;
           public static final int Yellow = 2131624074;
           public static final int YellowGreen = 2131624075;
           public static final int about_background_color = 2131624080;
           public static final int app_theme_color = 2131624084;
           public static final int black = 2131624093;
           public static final int black_gray = 2131624094;
           public static final int blue_gray = 2131624103;
           public static final int dark_blue = 2131624134;
           public static final int dark_gray = 2131624135;
           public static final int gray = 2131624156;
           public static final int ihear_primary_color = 2131624161;
           public static final int ihear_secondary_color = 2131624162;
           public static final int kindof_gray = 2131624163;
           public static final int kindof_skyblue = 2131624164;
           public static final int light_blue = 2131624165;
           public static final int light_gray = 2131624166;
           public static final int light_green = 2131624167;
           public static final int light_orange = 2131624168;
           public static final int list_row_selected = 2131624170;
           public static final int mid_blue = 2131624187;
           public static final int navigation_backgournd_color = 2131624189;
           public static final int navigation_drawer_saperater = 2131624190;
           public static final int navigation_drawer_seletion_color = 2131624191;
           public static final int pen_blue = 2131624192;
           public static final int penblue_transparent = 2131624193;
           public static final int preview_item_background = 2131624194;
           public static final int red = 2131624203;
           public static final int slate = 2131624214;
           public static final int slate_old = 2131624215;
           public static final int steel_blue = 2131624217;
           public static final int timestamp_color = 2131624224;
           public static final int transparent = 2131624225;
           public static final int transparent_black = 2131624226;
           public static final int transparent_gray = 2131624227;
           public static final int white = 2131624230;
           public static final int white_gray = 2131624231;
           public static final int yellow = 2131624232;
           public static final int yellow2 = 2131624233;
    }

    public static final class dimen {
           public static final int button_padding = 2131296585;
           public static final int button_radius = 2131296586;
           public static final int color_swatch_large = 2131296604;
           public static final int color_swatch_margins_large = 2131296605;
           public static final int color_swatch_margins_small = 2131296606;
           public static final int color_swatch_small = 2131296607;
           public static final int marginMedium = 2131296367;
           public static final int marginSmallPlus = 2131296642;
           public static final int radio_button_horizontal_padding = 2131296655;
    }

    public static final class drawable {
           public static final int backbone_clear_content = 2130837595;
           public static final int backbone_custom_color_drawable = 2130837596;
           public static final int backbone_custom_progress_bar_horizontal = 2130837597;
           public static final int backbone_customcolor_frame_border = 2130837598;
           public static final int backbone_emboss_toggle = 2130837599;
           public static final int backbone_erase_content = 2130837600;
           public static final int backbone_frame_border = 2130837601;
           public static final int backbone_live_engineering_drawable = 2130837602;
           public static final int backbone_pensettings_content = 2130837603;
           public static final int backbone_popup_bg = 2130837604;
           public static final int backbone_screenshot_details = 2130837605;
           public static final int backbone_send_bug_report = 2130837606;
           public static final int backbone_submit_image = 2130837607;
           public static final int color_picker_swatch = 2130837649;
           public static final int ic_backbone_clear_content = 2130837731;
           public static final int ic_backbone_clear_content_disable = 2130837732;
           public static final int ic_backbone_color_chooser = 2130837733;
           public static final int ic_backbone_color_chooser_selected = 2130837734;
           public static final int ic_backbone_done_select = 2130837735;
           public static final int ic_backbone_done_select_disable = 2130837736;
           public static final int ic_backbone_edit_pensettings = 2130837737;
           public static final int ic_backbone_edit_pensettings_disable = 2130837738;
           public static final int ic_backbone_emboss = 2130837739;
           public static final int ic_backbone_emboss_disable = 2130837740;
           public static final int ic_backbone_erase_select = 2130837741;
           public static final int ic_backbone_erase_select_disable = 2130837742;
           public static final int ic_backbone_img_highlight = 2130837743;
           public static final int ic_backbone_img_pen = 2130837744;
           public static final int ic_backbone_launcher = 2130837745;
           public static final int ic_backbone_screenshot_details = 2130837746;
           public static final int ic_backbone_screenshot_details_disable = 2130837747;
           public static final int ic_backbone_start_live_server = 2130837748;
           public static final int ic_backbone_start_live_server_disable = 2130837749;
           public static final int ic_backbone_stop_server = 2130837750;
           public static final int ic_colorpicker_swatch_selected = 2130837760;
           public static final int ic_pen_stroke = 2130837765;
    }

    public static final class id {
           public static final int attribute_captured_image = 2131689684;
           public static final int bacbone_pen_type_image = 2131689691;
           public static final int back_bone_save_image = 2131690106;
           public static final int backbone_add_screenshot_details = 2131689679;
           public static final int backbone_attribute_add_image_holder = 2131689683;
           public static final int backbone_clear_marks = 2131689680;
           public static final int backbone_color_picker = 2131689692;
           public static final int backbone_container = 2131689671;
           public static final int backbone_nono_serverip = 2131689674;
           public static final int backbone_pen_settings = 2131689678;
           public static final int backbone_pen_settings_highlight = 2131689690;
           public static final int backbone_pen_settings_pen = 2131689689;
           public static final int backbone_pen_settings_pentype = 2131689688;
           public static final int backbone_pensettings_close_popup = 2131689687;
           public static final int backbone_pensettings_pen_width = 2131689686;
           public static final int backbone_picture_details_description = 2131689694;
           public static final int backbone_picture_details_summary = 2131689693;
           public static final int backbone_screenshot_summary = 2131689682;
           public static final int backbone_screenshot_toolbarholder = 2131689675;
           public static final int backbone_send_image = 2131689681;
           public static final int backbone_show_all_actions = 2131689676;
           public static final int backbone_stop_nano = 2131689673;
           public static final int color_picker_checkmark = 2131689729;
           public static final int color_picker_swatch = 2131689728;
           public static final int current_color = 2131689677;
           public static final int marker_image_progress = 2131689685;
           public static final int textView1 = 2131689672;
    }

    public static final class layout {
           public static final int back_bone_home_main_layout = 2130968615;
           public static final int backbone_fragment_application_data_layout = 2130968616;
           public static final int backbone_fragment_no_action_layout = 2130968617;
           public static final int backbone_fragment_screen_capture_layout = 2130968618;
           public static final int backbone_pen_stoke = 2130968619;
           public static final int backbone_pensettings_layout = 2130968620;
           public static final int backbone_picture_summary = 2130968621;
           public static final int color_picker_swatch = 2130968629;
    }

    public static final class menu {
           public static final int backbone_image_edit_options_menu = 2131755008;
    }

    public static final class string {
           public static final int color_swatch_description = 2131230875;
           public static final int color_swatch_description_selected = 2131230876;
           public static final int info_app_crashed = 2131230918;
           public static final int info_connect_to_wifi = 2131230919;
           public static final int info_live_engineering_progress = 2131230921;
           public static final int info_screen_recording_inprogress = 2131230923;
           public static final int info_screen_recording_not_started = 2131230924;
           public static final int info_screen_recording_progress = 2131230925;
           public static final int info_tripod_setup_title = 2131230926;
           public static final int tripod_app_name = 2131231011;
           public static final int tripod_error_submitting_picture = 2131231012;
           public static final int tripod_hint_screenshot_desc = 2131231013;
           public static final int tripod_hint_screenshot_summary = 2131231014;
           public static final int tripod_info_swipe_again = 2131231015;
           public static final int tripod_message_app_data = 2131231016;
           public static final int tripod_message_no_internet_connection = 2131231017;
           public static final int tripod_message_recording_platfrom_error = 2131231018;
           public static final int tripod_message_submit_complete = 2131231019;
           public static final int tripod_message_submiting = 2131231020;
           public static final int tripod_pensettings_title = 2131231021;
           public static final int tripod_pensettings_title_highlight = 2131231022;
           public static final int tripod_pensettings_title_pen = 2131231023;
           public static final int tripod_save = 2131231024;
           public static final int tripod_send_picture = 2131231025;
           public static final int tripod_stop = 2131231026;
           public static final int tripod_title_application_data = 2131231027;
           public static final int tripod_title_no_action = 2131231028;
           public static final int tripod_title_picture_transmit = 2131231029;
           public static final int tripod_title_stopping_live_server = 2131231030;
    }

    public static final class style {
           public static final int AppBaseTheme = 2131361813;
           public static final int AppTheme = 2131361962;
           public static final int Widget_Button_Toggle = 2131362181;
           public static final int bbCustomProgressBar = 2131362226;
           public static final int bbSlideupDownAnimation = 2131362227;
           public static final int bbtoggleButton = 2131362228;
    }

    public static final class styleable {
           public static final int TripodTextView_fontName = 0;
           public static final int[] TripodTextView = new int[] { 2130772298 };
    }
}
