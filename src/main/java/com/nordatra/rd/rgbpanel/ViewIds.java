/*
 * Defines a flat table of 356 int constants, one per view name, with no methods and no state
 * beyond the values. Together they cover every integer from 2131296256 to 2131296611 exactly once.
 * The name-sorted run from ALT to wrap_content skips 70 numbers, and the blocks after it supply
 * exactly those 70. Sorting all names in String.compareTo order makes the values rise with that
 * order, so each value equals 2131296256 plus the name's position. Every field is a static final
 * int set from a literal, so code that reads one compiles the number into itself and must be
 * recompiled if a value changes.
 */
package com.nordatra.rd.rgbpanel;

/**
 * The class is final and declares no constructor, so Java supplies a public no-argument one. An
 * instance carries nothing, since every member is static. Because every value is a distinct
 * compile-time constant, any mix of them can serve as case labels in one switch without a
 * duplicate-label error.
 */
public final class ViewIds
{
    /**
     * ALT holds the lowest value, 2131296256, the base the others count up from. The all-capital
     * names come first because capital letters have lower character codes than lowercase ones.
     */
    public static final int ALT = 2131296256;
    public static final int CTRL = 2131296257;
    public static final int FUNCTION = 2131296258;
    public static final int LLB = 2131296259;
    public static final int LLCCT = 2131296260;
    public static final int LLG = 2131296261;
    public static final int LLH = 2131296262;
    public static final int LLHSI = 2131296263;
    public static final int LLI = 2131296264;
    public static final int LLR = 2131296265;
    public static final int LLRGB = 2131296266;
    public static final int LLS = 2131296267;
    /**
     * LLcct follows LLS (2131296267) rather than sitting beside LLCCT, because lowercase c sorts
     * after every capital letter. LLCCT (2131296260) and LLcct (2131296268) are two separate
     * constants.
     */
    public static final int LLcct = 2131296268;
    public static final int LLgm = 2131296269;
    public static final int LLisi = 2131296270;
    public static final int META = 2131296271;
    public static final int SHIFT = 2131296272;
    public static final int SYM = 2131296273;
    /**
     * action0 comes before action_back because the digit 0 has a lower character code than the
     * underscore, so it takes 2131296274, right after SYM.
     */
    public static final int action0 = 2131296274;
    public static final int action_back = 2131296275;
    public static final int action_bar = 2131296276;
    public static final int action_bar_activity_content = 2131296277;
    public static final int action_bar_container = 2131296278;
    public static final int action_bar_root = 2131296279;
    public static final int action_bar_spinner = 2131296280;
    public static final int action_bar_subtitle = 2131296281;
    public static final int action_bar_title = 2131296282;
    public static final int action_ble = 2131296283;
    public static final int action_container = 2131296284;
    public static final int action_context_bar = 2131296285;
    public static final int action_dark = 2131296286;
    public static final int action_divider = 2131296287;
    public static final int action_fw_update = 2131296288;
    public static final int action_image = 2131296289;
    public static final int action_info = 2131296290;
    public static final int action_load_config = 2131296291;
    public static final int action_menu_divider = 2131296292;
    public static final int action_menu_presenter = 2131296293;
    public static final int action_mode_bar = 2131296294;
    public static final int action_mode_bar_stub = 2131296295;
    public static final int action_mode_close_button = 2131296296;
    public static final int action_save = 2131296297;
    public static final int action_save_config = 2131296298;
    public static final int action_scan_qrcode = 2131296299;
    public static final int action_text = 2131296300;
    public static final int actions = 2131296301;
    public static final int activity_chooser_view_content = 2131296302;
    public static final int add = 2131296303;
    public static final int adjust_height = 2131296304;
    public static final int adjust_width = 2131296305;
    public static final int alertTitle = 2131296306;
    public static final int all = 2131296307;
    public static final int always = 2131296308;
    public static final int async = 2131296309;
    public static final int auto = 2131296310;
    public static final int barrier = 2131296311;
    public static final int beginning = 2131296312;
    public static final int blocking = 2131296313;
    public static final int bottom = 2131296314;
    public static final int buttonPanel = 2131296315;
    public static final int cancel_action = 2131296316;
    public static final int center = 2131296317;
    public static final int center_horizontal = 2131296318;
    public static final int center_vertical = 2131296319;
    public static final int chains = 2131296320;
    public static final int checkbox = 2131296321;
    public static final int chronometer = 2131296322;
    public static final int cie1931_x = 2131296323;
    public static final int cie1931_y = 2131296324;
    public static final int clip_horizontal = 2131296325;
    public static final int clip_vertical = 2131296326;
    public static final int collapseActionView = 2131296327;
    public static final int container = 2131296328;
    public static final int content = 2131296329;
    public static final int contentPanel = 2131296330;
    public static final int coordinator = 2131296331;
    public static final int custom = 2131296332;
    public static final int customPanel = 2131296333;
    public static final int dark = 2131296334;
    public static final int decor_content_parent = 2131296335;
    public static final int default_activity_button = 2131296336;
    public static final int design_bottom_sheet = 2131296337;
    public static final int design_menu_item_action_area = 2131296338;
    public static final int design_menu_item_action_area_stub = 2131296339;
    public static final int design_menu_item_text = 2131296340;
    public static final int design_navigation_view = 2131296341;
    public static final int dimensions = 2131296342;
    public static final int direct = 2131296343;
    /**
     * disableHome is 2131296344 but edit_query is 2131296348. The three numbers between belong to
     * editTextCCT, editTextHSI and editTextRGB further down, whose names sort between these two
     * because capital T sorts before the underscore.
     */
    public static final int disableHome = 2131296344;
    public static final int edit_query = 2131296348;
    public static final int end = 2131296349;
    public static final int end_padder = 2131296350;
    public static final int enterAlways = 2131296351;
    public static final int enterAlwaysCollapsed = 2131296352;
    public static final int exitUntilCollapsed = 2131296353;
    public static final int expand_activities_button = 2131296354;
    public static final int expanded_menu = 2131296355;
    /**
     * fill is 2131296357 and expanded_menu is 2131296355; the skipped 2131296356 is fab, declared
     * on its own further down.
     */
    public static final int fill = 2131296357;
    public static final int fill_horizontal = 2131296358;
    public static final int fill_vertical = 2131296359;
    public static final int filled = 2131296360;
    public static final int fixed = 2131296361;
    public static final int forever = 2131296362;
    /**
     * Values jump from forever (2131296362) to 2131296366. The numbers 2131296363 to 2131296365
     * are fragment_ble_controller_blur, _btn1 and _btn1_lb1 from the later block, which sort
     * before _it_bk.
     */
    public static final int fragment_ble_controller_it_bk = 2131296366;
    public static final int fragment_ble_controller_it_txt = 2131296367;
    public static final int fragment_ble_controller_it_val = 2131296368;
    public static final int fragment_ble_controller_mode = 2131296369;
    /**
     * sw1_lb at 2131296372 follows the controller's recycler (2131296370) and sw1 (2131296371),
     * both declared later. fragment_ble_scanner_btn likewise takes 2131296373, just before the
     * scanner items.
     */
    public static final int fragment_ble_controller_sw1_lb = 2131296372;
    public static final int fragment_ble_scanner_it_id = 2131296374;
    public static final int fragment_ble_scanner_it_mac = 2131296375;
    public static final int fragment_ble_scanner_it_name = 2131296376;
    public static final int fragment_ble_scanner_it_rssi = 2131296377;
    public static final int fragment_ble_scanner_it_ver = 2131296378;
    /**
     * After fragment_ble_scanner_it_ver (2131296378) the next value in this run is 2131296395. The
     * 16 numbers between go to the scanner recycler and to the cct-mode and cie1931-mode constants
     * below.
     */
    public static final int fragment_dark_controller_blur = 2131296395;
    /**
     * The dark-controller blur (2131296395) and sw1_lb (2131296400) bracket 2131296396 to
     * 2131296399. The later block assigns those to btn_cancel_select, btn_select, recycler and
     * sw1, in that sorted order.
     */
    public static final int fragment_dark_controller_sw1_lb = 2131296400;
    public static final int fragment_effect_mode_it_bk = 2131296401;
    public static final int fragment_effect_mode_it_img = 2131296402;
    public static final int fragment_effect_mode_it_name = 2131296403;
    /**
     * gel_mode items start at 2131296409 because 2131296404 to 2131296408 are the effect-mode
     * power, recycler and speed constants declared later.
     */
    public static final int fragment_gel_mode_it_bk = 2131296409;
    public static final int fragment_gel_mode_it_img = 2131296410;
    public static final int fragment_gel_mode_it_name = 2131296411;
    public static final int fragment_gel_mode_it_no = 2131296412;
    public static final int fragment_gel_mode_it_val = 2131296413;
    /**
     * The script-mode run resumes at 2131296446. The 32 values from 2131296414 to 2131296445
     * belong to the gel-mode power, recycler and spinner, all hsi-mode, load-list and lobby
     * constants, and the rgb-mode constants. Their names all sort between fragment_gel_mode_it_val
     * and fragment_script_mode_it_bk.
     */
    public static final int fragment_script_mode_it_bk = 2131296446;
    public static final int fragment_script_mode_it_img = 2131296447;
    public static final int fragment_script_mode_it_name = 2131296448;
    public static final int fragment_script_mode_pwr_bar = 2131296449;
    public static final int fragment_script_mode_pwr_text = 2131296450;
    public static final int fragment_script_mode_recycler = 2131296451;
    public static final int fragment_script_mode_spd_bar = 2131296452;
    public static final int fragment_script_mode_spd_text = 2131296453;
    public static final int ghost_view = 2131296454;
    public static final int gone = 2131296455;
    public static final int group_divider = 2131296456;
    public static final int groups = 2131296457;
    public static final int home = 2131296458;
    public static final int homeAsUp = 2131296459;
    public static final int icon = 2131296460;
    public static final int icon_group = 2131296461;
    public static final int icon_only = 2131296462;
    public static final int ifRoom = 2131296463;
    public static final int image = 2131296464;
    public static final int info = 2131296465;
    public static final int invisible = 2131296466;
    public static final int italic = 2131296467;
    public static final int item_touch_helper_previous_elevation = 2131296468;
    public static final int labeled = 2131296469;
    public static final int largeLabel = 2131296470;
    public static final int left = 2131296471;
    public static final int light = 2131296472;
    public static final int line1 = 2131296473;
    /**
     * line1 and line3 hold consecutive values, 2131296473 and 2131296474; no name sorts between
     * them, so no number is skipped here.
     */
    public static final int line3 = 2131296474;
    public static final int listMode = 2131296475;
    public static final int list_item = 2131296476;
    public static final int masked = 2131296477;
    public static final int md_button_layout = 2131296478;
    public static final int md_button_negative = 2131296479;
    public static final int md_button_neutral = 2131296480;
    public static final int md_button_positive = 2131296481;
    public static final int md_checkbox_prompt = 2131296482;
    public static final int md_control = 2131296483;
    public static final int md_icon_title = 2131296484;
    public static final int md_input_layout = 2131296485;
    public static final int md_input_message = 2131296486;
    public static final int md_recyclerview_content = 2131296487;
    public static final int md_root = 2131296488;
    public static final int md_scrollview_content = 2131296489;
    public static final int md_scrollview_frame_content = 2131296490;
    public static final int md_text_message = 2131296491;
    public static final int md_text_title = 2131296492;
    public static final int md_title = 2131296493;
    public static final int md_title_layout = 2131296494;
    public static final int media_actions = 2131296495;
    public static final int menu_appinfo_appver = 2131296496;
    public static final int menu_appinfo_fwver = 2131296497;
    public static final int menu_load_list = 2131296498;
    /**
     * menu_save_btn_SaveAs (2131296499) precedes menu_save_btn_append (2131296500) because capital
     * S sorts before lowercase a.
     */
    public static final int menu_save_btn_SaveAs = 2131296499;
    public static final int menu_save_btn_append = 2131296500;
    public static final int menu_save_editText = 2131296501;
    public static final int menu_save_message_text = 2131296502;
    public static final int message = 2131296503;
    public static final int middle = 2131296504;
    public static final int mini = 2131296505;
    public static final int mtrl_child_content_container = 2131296506;
    public static final int mtrl_internal_children_alpha_tag = 2131296507;
    public static final int multiply = 2131296508;
    public static final int navigation_header_container = 2131296509;
    public static final int never = 2131296510;
    public static final int none = 2131296511;
    public static final int normal = 2131296512;
    public static final int notification_background = 2131296513;
    public static final int notification_main_column = 2131296514;
    public static final int notification_main_column_container = 2131296515;
    public static final int outline = 2131296516;
    public static final int packed = 2131296517;
    public static final int parallax = 2131296518;
    public static final int parent = 2131296519;
    public static final int parentPanel = 2131296520;
    public static final int parent_matrix = 2131296521;
    public static final int percent = 2131296522;
    public static final int pin = 2131296523;
    public static final int progress_circular = 2131296524;
    public static final int progress_horizontal = 2131296525;
    public static final int radio = 2131296526;
    public static final int right = 2131296527;
    public static final int right_icon = 2131296528;
    public static final int right_side = 2131296529;
    public static final int save_image_matrix = 2131296530;
    public static final int save_non_transition_alpha = 2131296531;
    public static final int save_scale_type = 2131296532;
    public static final int screen = 2131296533;
    public static final int scroll = 2131296534;
    public static final int scrollIndicatorDown = 2131296535;
    public static final int scrollIndicatorUp = 2131296536;
    public static final int scrollView = 2131296537;
    public static final int scrollable = 2131296538;
    public static final int search_badge = 2131296539;
    public static final int search_bar = 2131296540;
    public static final int search_button = 2131296541;
    public static final int search_close_btn = 2131296542;
    public static final int search_edit_frame = 2131296543;
    public static final int search_go_btn = 2131296544;
    public static final int search_mag_icon = 2131296545;
    public static final int search_plate = 2131296546;
    public static final int search_src_text = 2131296547;
    public static final int search_voice_btn = 2131296548;
    public static final int select_dialog_listview = 2131296549;
    public static final int selected = 2131296550;
    public static final int shortcut = 2131296551;
    public static final int showCustom = 2131296552;
    public static final int showHome = 2131296553;
    public static final int showTitle = 2131296554;
    public static final int smallLabel = 2131296555;
    public static final int snackbar_action = 2131296556;
    public static final int snackbar_text = 2131296557;
    public static final int snap = 2131296558;
    public static final int snapMargins = 2131296559;
    public static final int spacer = 2131296560;
    public static final int split_action_bar = 2131296561;
    public static final int spread = 2131296562;
    public static final int spread_inside = 2131296563;
    public static final int src_atop = 2131296564;
    public static final int src_in = 2131296565;
    public static final int src_over = 2131296566;
    public static final int standard = 2131296567;
    public static final int start = 2131296568;
    public static final int status_bar_latest_event_content = 2131296569;
    public static final int stretch = 2131296570;
    public static final int submenuarrow = 2131296571;
    public static final int submit_area = 2131296572;
    public static final int tabMode = 2131296573;
    public static final int tag_transition_group = 2131296574;
    public static final int tag_unhandled_key_event_manager = 2131296575;
    public static final int tag_unhandled_key_listeners = 2131296576;
    /**
     * text, text2 and textSpacerNoButtons run from 2131296577 to 2131296579. A name sorts before
     * any longer name it prefixes, and the digit 2 sorts before capital S.
     */
    public static final int text = 2131296577;
    public static final int text2 = 2131296578;
    public static final int textSpacerNoButtons = 2131296579;
    public static final int textSpacerNoTitle = 2131296580;
    public static final int textStart = 2131296581;
    /**
     * text_input_password_toggle is 2131296585 because 2131296582 to 2131296584 go to textViewCCT,
     * textViewHSI and textViewRGB. Those names sort after textStart and before the underscore.
     */
    public static final int text_input_password_toggle = 2131296585;
    public static final int text_title = 2131296586;
    /**
     * textinput_counter (2131296587) comes after text_title because the underscore sorts before
     * lowercase i.
     */
    public static final int textinput_counter = 2131296587;
    public static final int textinput_error = 2131296588;
    public static final int textinput_helper_text = 2131296589;
    public static final int time = 2131296590;
    public static final int title = 2131296591;
    public static final int titleDividerNoCustom = 2131296592;
    public static final int title_template = 2131296593;
    public static final int top = 2131296594;
    public static final int topPanel = 2131296595;
    public static final int touch_outside = 2131296596;
    public static final int transition_current_scene = 2131296597;
    public static final int transition_layout_save = 2131296598;
    public static final int transition_position = 2131296599;
    public static final int transition_scene_layoutid_cache = 2131296600;
    public static final int transition_transform = 2131296601;
    public static final int uniform = 2131296602;
    public static final int unlabeled = 2131296603;
    public static final int up = 2131296604;
    public static final int useLogo = 2131296605;
    public static final int view_offset_helper = 2131296606;
    public static final int visible = 2131296607;
    public static final int wide = 2131296608;
    public static final int withText = 2131296609;
    public static final int wrap = 2131296610;
    /**
     * wrap_content holds the highest value, 2131296611. That is still 16187036 below
     * Integer.MAX_VALUE, so every value fits in an int.
     */
    public static final int wrap_content = 2131296611;


    /**
     * From here on the constants are not in name order in the source, but each value is one the
     * run above skips. A new constant reusing any taken value would make two names compare equal,
     * and a switch labelling both would no longer compile.
     */
    public static final int fragment_lobby_mode_cie1931 = 2131296431;
    public static final int fragment_gel_mode_spinner = 2131296417;

    /**
     * The dark-controller values line up with the sorted names: btn_cancel_select (2131296396) is
     * one below btn_select (2131296397) because c sorts before s.
     */
    public static final int fragment_dark_controller_recycler = 2131296398;
    public static final int fragment_dark_controller_sw1 = 2131296399;
    public static final int fragment_dark_controller_btn_select = 2131296397;
    public static final int fragment_dark_controller_btn_cancel_select = 2131296396;
    public static final int fragment_ble_controller_recycler = 2131296370;
    public static final int fragment_ble_controller_sw1 = 2131296371;
    public static final int fragment_ble_controller_btn1= 2131296364;
    public static final int fragment_ble_controller_btn1_lb1 = 2131296365;
    public static final int fragment_ble_controller_blur = 2131296363;
    public static final int fragment_ble_scanner_recycler = 2131296379;
    public static final int fragment_ble_scanner_btn = 2131296373;

    /**
     * The lobby constants fill 2131296429 to 2131296436. The bare fragment_lobby comes first
     * because it prefixes the rest, and the modes follow as cct, cie1931, effect, gel, hsi, rgb
     * and script, whatever order they are listed in here.
     */
    public static final int fragment_lobby = 2131296429;
    public static final int fragment_lobby_mode_rgb = 2131296435;
    public static final int fragment_lobby_mode_hsi = 2131296434;
    public static final int fragment_lobby_mode_cct = 2131296430;
    public static final int fragment_lobby_mode_gel = 2131296433;
    public static final int fragment_lobby_mode_effect = 2131296432;
    public static final int fragment_lobby_mode_script = 2131296436;

    /**
     * fragment_load_list is 2131296428, one below fragment_lobby, because "loa" sorts before
     * "lob".
     */
    public static final int fragment_load_list = 2131296428;

    /**
     * fab fills the single number 2131296356 between expanded_menu and fill.
     */
    public static final int fab = 2131296356;


    /**
     * The editText and textView triples each take three consecutive numbers in CCT, HSI, RGB
     * order: 2131296345 to 2131296347 and 2131296582 to 2131296584. They are listed here as RGB,
     * HSI, CCT.
     */
    public static final int editTextRGB =2131296347;
    public static final int textViewRGB =2131296584;
    /**
     * The rgb-mode values 2131296437 to 2131296445 follow the sort order b_bar, b_text, color,
     * g_bar, g_text, r_bar, r_text, x_text, y_text. The b channel therefore gets the lowest
     * numbers and the x and y texts the highest.
     */
    public static final int fragment_rgb_mode_color =2131296439;
    public static final int fragment_rgb_mode_r_text =2131296443;
    public static final int fragment_rgb_mode_r_bar =2131296442;
    public static final int fragment_rgb_mode_g_text =2131296441;
    public static final int fragment_rgb_mode_g_bar =2131296440;
    public static final int fragment_rgb_mode_b_text =2131296438;
    public static final int fragment_rgb_mode_b_bar =2131296437;
    public static final int editTextHSI =2131296346;
    public static final int textViewHSI =2131296583;
    /**
     * fragment_hsi_mode_img is 2131296423, one above i_text, because the underscore after i sorts
     * before m. cursor is lowest, at 2131296418.
     */
    public static final int fragment_hsi_mode_img =2131296423;
    public static final int fragment_hsi_mode_cursor =2131296418;
    public static final int fragment_hsi_mode_h_text =2131296420;
    public static final int fragment_hsi_mode_h_bar =2131296419;
    public static final int fragment_hsi_mode_s_text =2131296425;
    public static final int fragment_hsi_mode_s_bar =2131296424;
    public static final int fragment_hsi_mode_i_text =2131296422;
    public static final int fragment_hsi_mode_i_bar =2131296421;
    public static final int editTextCCT =2131296345;
    public static final int textViewCCT =2131296582;
    /**
     * The cct-mode values 2131296380 to 2131296387 run cct_bar, cct_text, gm_bar, gm_text,
     * isi_bar, isi_text, x_text, y_text.
     */
    public static final int fragment_cct_mode_isi_text =2131296385;
    public static final int fragment_cct_mode_isi_bar =2131296384;
    public static final int fragment_cct_mode_cct_text =2131296381;
    public static final int fragment_cct_mode_cct_bar =2131296380;
    public static final int fragment_cct_mode_gm_text =2131296383;
    public static final int fragment_cct_mode_gm_bar =2131296382;
    public static final int fragment_cct_mode_x_text =2131296386;
    public static final int fragment_cct_mode_y_text =2131296387;
    /**
     * The gel recycler's 2131296416 sits between gel pwr_text (2131296415) and gel spinner
     * (2131296417).
     */
    public static final int fragment_gel_mode_recycler =2131296416;
    /**
     * The effect-mode values 2131296404 to 2131296408 run pwr_bar, pwr_text, recycler, spd_bar,
     * spd_text.
     */
    public static final int fragment_effect_mode_recycler =2131296406;
    public static final int fragment_effect_mode_pwr_bar =2131296404;
    public static final int fragment_effect_mode_pwr_text =2131296405;
    public static final int fragment_effect_mode_spd_bar =2131296407;
    public static final int fragment_effect_mode_spd_text =2131296408;
    public static final int fragment_gel_mode_pwr_bar =2131296414;
    public static final int fragment_gel_mode_pwr_text =2131296415;
    /**
     * Within each mode, x_text and y_text hold the two highest values because x and y sort after
     * every other part; for hsi they are 2131296426 and 2131296427.
     */
    public static final int fragment_hsi_mode_x_text =2131296426;
    public static final int fragment_hsi_mode_y_text =2131296427;
    public static final int fragment_rgb_mode_x_text =2131296444;
    public static final int fragment_rgb_mode_y_text =2131296445;
    public static final int fragment_cie1931_mode_x_text =2131296393;
    public static final int fragment_cie1931_mode_y_text =2131296394;

    /**
     * The cie1931-mode values 2131296388 to 2131296394 run cie1931, cursor, editText, isi_bar,
     * isi_text, x_text, y_text. With this block, the later constants fill all 70 numbers the
     * sorted run skips.
     */
    public static final int fragment_cie1931_mode_editText =2131296390;
    public static final int fragment_cie1931_mode_cie1931 =2131296388;
    public static final int fragment_cie1931_mode_cursor =2131296389;
    public static final int fragment_cie1931_mode_isi_text =2131296392;
    public static final int fragment_cie1931_mode_isi_bar =2131296391;

}
