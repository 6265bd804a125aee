package com.raltarex.blackbird;

public final class R {

    public static final class anim {
        public static int fragment_fade_in = 2130771996;
        public static int fragment_fade_out = 2130771997;
        public static int slide_in_left = 2130772014;
        public static int slide_in_right = 2130772015;
        public static int slide_out_left = 2130772016;
        public static int slide_out_right = 2130772017;

        private anim() {
        }
    }

    public static final class attr {
        public static int dexAppBar = 2130968962;
        public static int dexAppBarText = 2130968963;
        public static int dexBubbleIn = 2130968964;
        public static int dexBubbleOut = 2130968965;
        public static int dexCardBg = 2130968966;
        public static int dexDivider = 2130968967;
        public static int dexGlassEdge = 2130968968;
        public static int dexOnBubbleOut = 2130968969;
        public static int dexOnBubbleOutDim = 2130968970;
        public static int dexPillBg = 2130968971;
        public static int dexWallpaper = 2130968972;
        public static int maxHeightDp = 2130969374;

        private attr() {
        }
    }

    public static final class color {
        public static int amethyst_acc = 2131099675;
        public static int amethyst_bg = 2131099676;
        public static int amethyst_in = 2131099677;
        public static int amethyst_out = 2131099678;
        public static int amethyst_ttx = 2131099679;
        public static int amethyst_txt = 2131099680;
        public static int arctic_acc = 2131099683;
        public static int arctic_bg = 2131099684;
        public static int arctic_in = 2131099685;
        public static int arctic_out = 2131099686;
        public static int arctic_ttx = 2131099687;
        public static int arctic_txt = 2131099688;
        public static int bottom_nav_colors = 2131099694;
        public static int champagne_acc = 2131099709;
        public static int champagne_bg = 2131099710;
        public static int champagne_in = 2131099711;
        public static int champagne_out = 2131099712;
        public static int champagne_ttx = 2131099713;
        public static int champagne_txt = 2131099714;
        public static int cherry_snow_acc = 2131099715;
        public static int cherry_snow_bg = 2131099716;
        public static int cherry_snow_in = 2131099717;
        public static int cherry_snow_out = 2131099718;
        public static int cherry_snow_ttx = 2131099719;
        public static int cherry_snow_txt = 2131099720;
        public static int cognac_acc = 2131099721;
        public static int cognac_bg = 2131099722;
        public static int cognac_in = 2131099723;
        public static int cognac_out = 2131099724;
        public static int cognac_ttx = 2131099725;
        public static int cognac_txt = 2131099726;
        public static int emeraldvault_acc = 2131099769;
        public static int emeraldvault_bg = 2131099770;
        public static int emeraldvault_in = 2131099771;
        public static int emeraldvault_out = 2131099772;
        public static int emeraldvault_ttx = 2131099773;
        public static int emeraldvault_txt = 2131099774;
        public static int error_red = 2131099777;
        public static int espresso_acc = 2131099778;
        public static int espresso_bg = 2131099779;
        public static int espresso_in = 2131099780;
        public static int espresso_out = 2131099781;
        public static int espresso_ttx = 2131099782;
        public static int espresso_txt = 2131099783;
        public static int forest_acc = 2131099794;
        public static int forest_bg = 2131099795;
        public static int forest_in = 2131099796;
        public static int forest_out = 2131099797;
        public static int forest_ttx = 2131099798;
        public static int forest_txt = 2131099799;
        public static int graphite_acc = 2131099800;
        public static int graphite_bg = 2131099801;
        public static int graphite_in = 2131099802;
        public static int graphite_out = 2131099803;
        public static int graphite_ttx = 2131099804;
        public static int graphite_txt = 2131099805;
        public static int ic_launcher_background = 2131099808;
        public static int inklinen_acc = 2131099809;
        public static int inklinen_bg = 2131099810;
        public static int inklinen_in = 2131099811;
        public static int inklinen_out = 2131099812;
        public static int inklinen_ttx = 2131099813;
        public static int inklinen_txt = 2131099814;
        public static int midnight_acc = 2131100414;
        public static int midnight_bg = 2131100415;
        public static int midnight_in = 2131100416;
        public static int midnight_out = 2131100417;
        public static int midnight_ttx = 2131100418;
        public static int midnight_txt = 2131100419;
        public static int mocha_acc = 2131100420;
        public static int mocha_bg = 2131100421;
        public static int mocha_in = 2131100422;
        public static int mocha_out = 2131100423;
        public static int mocha_ttx = 2131100424;
        public static int mocha_txt = 2131100425;
        public static int moonstone_acc = 2131100426;
        public static int moonstone_bg = 2131100427;
        public static int moonstone_in = 2131100428;
        public static int moonstone_out = 2131100429;
        public static int moonstone_ttx = 2131100430;
        public static int moonstone_txt = 2131100431;
        public static int nav_indicator = 2131100487;
        public static int neon_acc = 2131100488;
        public static int neon_bg = 2131100489;
        public static int neon_in = 2131100490;
        public static int neon_out = 2131100491;
        public static int neon_ttx = 2131100492;
        public static int neon_txt = 2131100493;
        public static int ocean_acc = 2131100497;
        public static int ocean_bg = 2131100498;
        public static int ocean_in = 2131100499;
        public static int ocean_out = 2131100500;
        public static int ocean_ttx = 2131100501;
        public static int ocean_txt = 2131100502;
        public static int oldmoney_acc = 2131100503;
        public static int oldmoney_bg = 2131100504;
        public static int oldmoney_in = 2131100505;
        public static int oldmoney_out = 2131100506;
        public static int oldmoney_ttx = 2131100507;
        public static int oldmoney_txt = 2131100508;
        public static int oud_acc = 2131100509;
        public static int oud_bg = 2131100510;
        public static int oud_in = 2131100511;
        public static int oud_out = 2131100512;
        public static int oud_ttx = 2131100513;
        public static int oud_txt = 2131100514;
        public static int pearl_acc = 2131100515;
        public static int pearl_bar = 2131100516;
        public static int pearl_bg = 2131100517;
        public static int pearl_edge = 2131100518;
        public static int pearl_in = 2131100519;
        public static int pearl_on_out = 2131100520;
        public static int pearl_on_out_dim = 2131100521;
        public static int pearl_out = 2131100522;
        public static int pearl_ttx = 2131100523;
        public static int pearl_txt = 2131100524;
        public static int pearldust_acc = 2131100525;
        public static int pearldust_bg = 2131100526;
        public static int pearldust_in = 2131100527;
        public static int pearldust_out = 2131100528;
        public static int pearldust_ttx = 2131100529;
        public static int pearldust_txt = 2131100530;
        public static int porcelain_acc = 2131100531;
        public static int porcelain_bg = 2131100532;
        public static int porcelain_in = 2131100533;
        public static int porcelain_out = 2131100534;
        public static int porcelain_ttx = 2131100535;
        public static int porcelain_txt = 2131100536;
        public static int rose_acc = 2131100547;
        public static int rose_bg = 2131100548;
        public static int rose_in = 2131100549;
        public static int rose_out = 2131100550;
        public static int rose_ttx = 2131100551;
        public static int rose_txt = 2131100552;
        public static int rosewood_acc = 2131100553;
        public static int rosewood_bg = 2131100554;
        public static int rosewood_in = 2131100555;
        public static int rosewood_out = 2131100556;
        public static int rosewood_ttx = 2131100557;
        public static int rosewood_txt = 2131100558;
        public static int sage_acc = 2131100559;
        public static int sage_bg = 2131100560;
        public static int sage_in = 2131100561;
        public static int sage_out = 2131100562;
        public static int sage_ttx = 2131100563;
        public static int sage_txt = 2131100564;
        public static int slate_acc = 2131100569;
        public static int slate_bg = 2131100570;
        public static int slate_in = 2131100571;
        public static int slate_out = 2131100572;
        public static int slate_ttx = 2131100573;
        public static int slate_txt = 2131100574;
        public static int sunset_acc = 2131100575;
        public static int sunset_bg = 2131100576;
        public static int sunset_in = 2131100577;
        public static int sunset_out = 2131100578;
        public static int sunset_ttx = 2131100579;
        public static int sunset_txt = 2131100580;
        public static int terracotta_acc = 2131100587;
        public static int terracotta_bg = 2131100588;
        public static int terracotta_in = 2131100589;
        public static int terracotta_out = 2131100590;
        public static int terracotta_ttx = 2131100591;
        public static int terracotta_txt = 2131100592;
        public static int text_hint_dark = 2131100593;
        public static int text_hint_light = 2131100594;
        public static int text_secondary_dark = 2131100595;
        public static int text_secondary_light = 2131100596;
        public static int velvet_acc = 2131100599;
        public static int velvet_bg = 2131100600;
        public static int velvet_in = 2131100601;
        public static int velvet_out = 2131100602;
        public static int velvet_ttx = 2131100603;
        public static int velvet_txt = 2131100604;
        public static int volcanic_acc = 2131100605;
        public static int volcanic_bg = 2131100606;
        public static int volcanic_in = 2131100607;
        public static int volcanic_out = 2131100608;
        public static int volcanic_ttx = 2131100609;
        public static int volcanic_txt = 2131100610;

        private color() {
        }
    }

    public static final class dimen {
        public static int bubble_radius = 2131165266;
        public static int pad_lg = 2131166016;
        public static int pad_md = 2131166017;
        public static int pad_sm = 2131166018;
        public static int pad_xs = 2131166019;
        public static int text_body = 2131166020;
        public static int text_title = 2131166021;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int avatar_bg = 2131230859;
        public static int blackbird_logo = 2131230862;
        public static int bubble_in = 2131230871;
        public static int bubble_out = 2131230872;
        public static int day_header_bg = 2131230873;
        public static int ic_add = 2131230960;
        public static int ic_bang = 2131230962;
        public static int ic_bird_watermark = 2131230963;
        public static int ic_book = 2131230964;
        public static int ic_call = 2131230965;
        public static int ic_camera = 2131230972;
        public static int ic_chat = 2131230973;
        public static int ic_clock = 2131230975;
        public static int ic_contacts = 2131230977;
        public static int ic_download = 2131230978;
        public static int ic_info = 2131230979;
        public static int ic_launcher_foreground = 2131230981;
        public static int ic_logout = 2131230982;
        public static int ic_notif_bird = 2131230990;
        public static int ic_palette = 2131230991;
        public static int ic_person = 2131230992;
        public static int ic_rocket = 2131230993;
        public static int ic_search = 2131230994;
        public static int ic_send = 2131230996;
        public static int ic_settings = 2131230997;
        public static int ic_shield = 2131230998;
        public static int ic_sparkle = 2131230999;
        public static int ic_tick_double = 2131231000;
        public static int ic_tick_single = 2131231001;
        public static int ic_wrench = 2131231002;
        public static int online_dot = 2131231076;
        public static int scroll_bottom_pill = 2131231077;
        public static int sheet_bg = 2131231078;
        public static int unread_badge = 2131231082;
        public static int wp_champagne = 2131231083;
        public static int wp_cognac = 2131231084;
        public static int wp_emeraldvault = 2131231085;
        public static int wp_espresso = 2131231086;
        public static int wp_inklinen = 2131231087;
        public static int wp_moonstone = 2131231088;
        public static int wp_oldmoney = 2131231089;
        public static int wp_oud = 2131231090;
        public static int wp_pearl = 2131231091;
        public static int wp_pearldust = 2131231092;
        public static int wp_porcelain = 2131231093;
        public static int wp_rosewood = 2131231094;
        public static int wp_sage = 2131231095;
        public static int wp_slate = 2131231096;
        public static int wp_terracotta = 2131231097;
        public static int wp_velvet = 2131231098;

        private drawable() {
        }
    }

    public static final class id {
        public static int accent_rule = 2131361807;
        public static int banner = 2131361881;
        public static int body = 2131361888;
        public static int bottom_nav = 2131361890;
        public static int btn_action = 2131361895;
        public static int btn_call = 2131361896;
        public static int btn_changelog = 2131361897;
        public static int btn_dismiss_banner = 2131361898;
        public static int btn_email_action = 2131361899;
        public static int btn_install = 2131361900;
        public static int btn_later = 2131361901;
        public static int btn_login = 2131361902;
        public static int btn_method_email = 2131361903;
        public static int btn_method_username = 2131361904;
        public static int btn_password_action = 2131361905;
        public static int btn_phone = 2131361906;
        public static int btn_resend = 2131361907;
        public static int btn_send = 2131361908;
        public static int btn_send_code = 2131361909;
        public static int btn_send_otp = 2131361910;
        public static int btn_signup = 2131361911;
        public static int btn_submit = 2131361912;
        public static int btn_username = 2131361913;
        public static int btn_verify = 2131361914;
        public static int btn_video = 2131361915;
        public static int chat_surface = 2131361930;
        public static int container = 2131361944;
        public static int empty_state = 2131361995;
        public static int et_code = 2131362002;
        public static int et_email = 2131362003;
        public static int et_input = 2131362004;
        public static int et_new_password = 2131362005;
        public static int et_otp = 2131362006;
        public static int et_password = 2131362007;
        public static int et_phone = 2131362008;
        public static int et_username = 2131362009;
        public static int fab_new_chat = 2131362062;
        public static int form_email = 2131362084;
        public static int form_username = 2131362085;
        public static int grab = 2131362093;
        public static int hero = 2131362100;
        public static int hero_frame = 2131362101;
        public static int home_pattern = 2131362106;
        public static int iv_state = 2131362124;
        public static int iv_tier_icon = 2131362125;
        public static int iv_watermark = 2131362126;
        public static int link_forgot = 2131362137;
        public static int link_login = 2131362138;
        public static int link_signin_instead = 2131362139;
        public static int link_signup = 2131362140;
        public static int loading = 2131362143;
        public static int notes_container = 2131362221;
        public static int online_dot = 2131362229;
        public static int pill_count = 2131362258;
        public static int rv_chats = 2131362277;
        public static int rv_messages = 2131362278;
        public static int scroll_pill = 2131362288;
        public static int sheet_root = 2131362305;
        public static int tab_calls = 2131362346;
        public static int tab_chats = 2131362347;
        public static int tab_settings = 2131362348;
        public static int tab_status = 2131362349;
        public static int toggle_method = 2131362385;
        public static int toolbar = 2131362386;
        public static int tv_code_error = 2131362401;
        public static int tv_day = 2131362402;
        public static int tv_email_error = 2131362403;
        public static int tv_email_state = 2131362404;
        public static int tv_error = 2131362405;
        public static int tv_headline = 2131362406;
        public static int tv_meta = 2131362407;
        public static int tv_name = 2131362408;
        public static int tv_password_error = 2131362409;
        public static int tv_peer_name = 2131362410;
        public static int tv_peer_sub = 2131362411;
        public static int tv_phone = 2131362412;
        public static int tv_sent_to = 2131362413;
        public static int tv_step = 2131362414;
        public static int tv_subtitle = 2131362415;
        public static int tv_text = 2131362416;
        public static int tv_tier = 2131362417;
        public static int tv_time = 2131362418;
        public static int tv_title = 2131362419;
        public static int tv_unread = 2131362420;
        public static int tv_update_banner = 2131362421;
        public static int tv_username = 2131362422;
        public static int tv_username_error = 2131362423;
        public static int tv_version = 2131362424;
        public static int update_banner = 2131362429;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_account = 2131558428;
        public static int activity_chat = 2131558429;
        public static int activity_login = 2131558430;
        public static int activity_main = 2131558431;
        public static int activity_onboard = 2131558432;
        public static int activity_password_reset = 2131558433;
        public static int activity_phone_otp = 2131558434;
        public static int activity_pin_lock = 2131558435;
        public static int activity_signup_phone = 2131558436;
        public static int activity_signup_username = 2131558437;
        public static int chat_toolbar = 2131558438;
        public static int fragment_chat_list = 2131558466;
        public static int item_chat = 2131558469;
        public static int item_contact = 2131558470;
        public static int item_message_in = 2131558471;
        public static int item_message_out = 2131558472;
        public static int row_day_header = 2131558539;
        public static int sheet_update_major = 2131558543;
        public static int sheet_update_patch = 2131558544;
        public static int sheet_update_release = 2131558545;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav = 2131689472;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_round = 2131755009;

        private mipmap() {
        }
    }

    public static final class string {
        public static int account_section = 2131886107;
        public static int add_email = 2131886108;
        public static int app_name = 2131886110;
        public static int app_tagline = 2131886111;
        public static int change_password = 2131886126;
        public static int chats = 2131886130;
        public static int code_sent_to = 2131886132;
        public static int email_hint = 2131886135;
        public static int email_linked = 2131886136;
        public static int forgot_password = 2131886203;
        public static int have_account = 2131886207;
        public static int login_email_hint = 2131886211;
        public static int login_password_hint = 2131886212;
        public static int login_subtitle = 2131886213;
        public static int login_title = 2131886214;
        public static int login_username_hint = 2131886215;
        public static int login_with_email = 2131886216;
        public static int login_with_username = 2131886217;
        public static int new_chat = 2131886318;
        public static int no_account_signup = 2131886319;
        public static int onboard_subtitle = 2131886320;
        public static int onboard_title = 2131886321;
        public static int open = 2131886322;
        public static int otp_hint = 2131886323;
        public static int password_hint = 2131886324;
        public static int peer_user_id = 2131886330;
        public static int resend_code = 2131886331;
        public static int resend_in = 2131886332;
        public static int send = 2131886337;
        public static int send_login_code = 2131886338;
        public static int send_otp = 2131886339;
        public static int session_expired = 2131886340;
        public static int set_password = 2131886341;
        public static int sign_in = 2131886344;
        public static int signup = 2131886345;
        public static int tab_phone = 2131886347;
        public static int tab_username = 2131886348;
        public static int type_message = 2131886349;
        public static int update_available = 2131886350;
        public static int update_banner = 2131886351;
        public static int update_cancel = 2131886352;
        public static int update_check = 2131886353;
        public static int update_check_failed = 2131886354;
        public static int update_checking = 2131886355;
        public static int update_downloading = 2131886356;
        public static int update_downloading_pct = 2131886357;
        public static int update_failed_title = 2131886358;
        public static int update_install = 2131886359;
        public static int update_install_ready = 2131886360;
        public static int update_install_short = 2131886361;
        public static int update_later = 2131886362;
        public static int update_post_subtitle = 2131886363;
        public static int update_post_title = 2131886364;
        public static int update_ready_text = 2131886365;
        public static int update_ready_title = 2131886366;
        public static int update_required = 2131886367;
        public static int update_retry = 2131886368;
        public static int update_up_to_date = 2131886369;
        public static int update_view_changelog = 2131886370;
        public static int username_hint = 2131886371;
        public static int verify_and_signin = 2131886372;
        public static int verify_and_signup = 2131886373;

        private string() {
        }
    }

    public static final class style {
        public static int Blackbird_NavIndicator = 2131951903;
        public static int BottomSheetRounded = 2131951904;
        public static int BottomSheetShapeRounded = 2131951905;
        public static int ShapeAppearance_Blackbird_BottomSheet = 2131951992;
        public static int Theme_Blackbird = 2131952202;
        public static int Theme_Blackbird_Amethyst = 2131952203;
        public static int Theme_Blackbird_Arctic = 2131952204;
        public static int Theme_Blackbird_BlackPearl = 2131952205;
        public static int Theme_Blackbird_Champagne = 2131952206;
        public static int Theme_Blackbird_Cognac = 2131952207;
        public static int Theme_Blackbird_Dark = 2131952208;
        public static int Theme_Blackbird_EmeraldVault = 2131952209;
        public static int Theme_Blackbird_Espresso = 2131952210;
        public static int Theme_Blackbird_Forest = 2131952211;
        public static int Theme_Blackbird_Graphite = 2131952212;
        public static int Theme_Blackbird_InkLinen = 2131952213;
        public static int Theme_Blackbird_Midnight = 2131952214;
        public static int Theme_Blackbird_Mocha = 2131952215;
        public static int Theme_Blackbird_Moonstone = 2131952216;
        public static int Theme_Blackbird_Neon = 2131952217;
        public static int Theme_Blackbird_Ocean = 2131952218;
        public static int Theme_Blackbird_OldMoney = 2131952219;
        public static int Theme_Blackbird_Oud = 2131952220;
        public static int Theme_Blackbird_PearlDust = 2131952221;
        public static int Theme_Blackbird_Porcelain = 2131952222;
        public static int Theme_Blackbird_Rose = 2131952223;
        public static int Theme_Blackbird_Rosewood = 2131952224;
        public static int Theme_Blackbird_SageManor = 2131952225;
        public static int Theme_Blackbird_SlateHarbor = 2131952226;
        public static int Theme_Blackbird_Sunset = 2131952227;
        public static int Theme_Blackbird_Terracotta = 2131952228;
        public static int Theme_Blackbird_Transparent = 2131952229;
        public static int Theme_Blackbird_VelvetNoir = 2131952230;
        public static int Theme_Blackbird_Volcanic = 2131952231;

        private style() {
        }
    }

    public static final class styleable {
        public static int MaxHeightScrollView_maxHeightDp;
        public static int[] MaxHeightScrollView = {2130969374};

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int file_paths = 2132082690;
        public static int network_security_config = 2132082691;

        private xml() {
        }
    }

    private R() {
    }
}
