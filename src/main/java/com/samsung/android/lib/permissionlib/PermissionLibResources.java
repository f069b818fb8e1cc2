/*
 * Groups integer resource identifiers into four nested holder classes, for dimensions, strings,
 * layouts and ids, and the outer class holds no state or members besides them. Callers read a
 * value as a qualified static field, such as PermissionLibResources.StringRes.lib_name, and pass
 * the number on; nothing in this file resolves, checks or loads a resource. Most fields are
 * initialized where declared, which makes them compile-time constants that javac copies into the
 * classes that read them. A few fields in each holder have no initializer and are set in that
 * holder's static block, so their values are fetched from the field at run time, and the first
 * such read runs the block.
 */
package com.samsung.android.lib.permissionlib;

/**
 * Resource identifiers used by the permission library.
 */
public final class PermissionLibResources {

    /**
     * Holds dimension identifiers, found by exact name, including spellings such as mulit and
     * witdh, which referencing code must match character for character. Declaration order is not
     * numeric order: abc_action_bar_default_height_material (2131296327) is declared before
     * abc_alert_dialog_button_bar_height (2131296256), so a field's position says nothing about
     * its value. A literal-initialized static final int is a constant variable, so a class
     * compiled against one of these fields carries the number itself, and a value edited here
     * reaches that class only after it is recompiled.
     */
    public static final class DimenRes {
        /**
         * Like every field in these holders this is public static final int, so it can be read
         * without creating an instance and cannot be reassigned after class initialization.
         */
        public static final int abc_action_bar_default_height_material = 2131296327;
        public static final int abc_action_bar_progress_bar_size = 2131296328;
        public static final int abc_alert_dialog_button_bar_height = 2131296256;
        public static final int abc_config_prefDialogWidth = 2131296331;
        public static final int abc_cascading_menus_min_smallest_width = 2131296994;
        public static final int abc_control_corner_material = 2131296995;
        public static final int abc_dialog_fixed_height_major = 2131296332;
        public static final int abc_dialog_fixed_height_minor = 2131296333;
        public static final int abc_dialog_fixed_width_major = 2131296334;
        public static final int abc_dialog_fixed_width_minor = 2131296335;
        public static final int abc_dialog_min_width_major = 2131296336;
        public static final int abc_dialog_min_width_minor = 2131296337;
        public static final int abc_dialog_padding_material = 2131297000;
        public static final int abc_dialog_padding_top_material = 2131297001;
        public static final int abc_disabled_alpha_material_light = 2131297004;
        public static final int abc_disabled_alpha_material_dark = 2131297003;
        public static final int abc_dropdownitem_icon_width = 2131297005;
        public static final int abc_dropdownitem_text_padding_right = 2131297007;
        public static final int abc_edit_text_inset_top_material = 2131297010;
        public static final int abc_floating_window_z = 2131297011;
        public static final int abc_list_item_padding_horizontal_material = 2131297012;
        public static final int abc_panel_menu_list_width = 2131297013;
        public static final int abc_progress_bar_height_material = 2131297014;
        public static final int abc_search_view_preferred_width = 2131297016;
        public static final int abc_search_view_preferred_height = 2131297015;
        public static final int abc_seekbar_track_background_height_material = 2131297017;
        public static final int abc_seekbar_track_progress_height_material = 2131297018;
        public static final int abc_select_dialog_padding_start_material = 2131297019;
        public static final int abc_switch_padding = 2131296913;
        public static final int abc_text_size_title_material_toolbar = 2131296330;
        public static final int abc_text_size_subtitle_material_toolbar = 2131296329;
        public static final int abc_text_size_menu_header_material = 2131297031;
        public static final int abc_text_size_menu_material = 2131297032;
        public static final int abc_text_size_medium_material = 2131297030;
        public static final int abc_text_size_large_material = 2131297029;
        public static final int abc_text_size_headline_material = 2131297028;
        public static final int abc_text_size_display_4_material = 2131297027;
        public static final int abc_text_size_display_1_material = 2131297024;
        public static final int abc_text_size_display_3_material = 2131297026;
        public static final int abc_text_size_display_2_material = 2131297025;
        public static final int abc_text_size_caption_material = 2131297023;
        public static final int abc_text_size_button_material = 2131297022;
        public static final int abc_text_size_body_2_material = 2131297021;
        public static final int abc_text_size_body_1_material = 2131297020;
        public static final int abc_text_size_subhead_material = 2131297034;
        public static final int abc_text_size_title_material = 2131297035;
        public static final int abc_text_size_small_material = 2131297033;
        public static final int disabled_alpha_material_light = 2131297050;
        public static final int disabled_alpha_material_dark = 2131297049;
        public static final int highlight_alpha_material_colored = 2131297051;
        public static final int highlight_alpha_material_dark = 2131297052;
        public static final int highlight_alpha_material_light = 2131297053;
        public static final int abc_edit_text_inset_horizontal_material = 2131297009;
        public static final int abc_control_padding_material = 2131296997;
        public static final int abc_button_inset_horizontal_material = 2131296990;
        public static final int abc_button_inset_vertical_material = 2131296991;
        public static final int abc_button_padding_horizontal_material = 2131296992;
        public static final int abc_button_padding_vertical_material = 2131296993;
        public static final int action_button_bg_height = 2131296918;
        public static final int action_button_bg_padding_left_right = 2131296919;
        public static final int action_button_bg_radius = 2131296920;
        public static final int abc_control_inset_material = 2131296996;
        public static final int abc_dropdownitem_text_padding_left = 2131297006;
        public static final int abc_edit_text_inset_bottom_material = 2131297008;
        public static final int abc_action_bar_content_inset_material = 2131296908;
        public static final int abc_action_bar_content_inset_with_nav = 2131296909;
        public static final int abc_action_bar_elevation_material = 2131296979;
        public static final int abc_action_bar_overflow_padding_end_material = 2131296981;
        public static final int abc_action_bar_overflow_padding_start_material = 2131296982;
        public static final int abc_action_bar_subtitle_top_margin_material = 2131296986;
        public static final int abc_action_bar_subtitle_bottom_margin_material = 2131296985;
        public static final int abc_action_bar_default_padding_start_material = 2131296911;
        public static final int abc_action_bar_default_padding_end_material = 2131296910;
        public static final int abc_action_bar_icon_vertical_padding_material = 2131296980;
        public static final int abc_action_button_min_height_material = 2131296987;
        public static final int abc_action_button_min_width_material = 2131296988;
        public static final int abc_action_button_min_width_overflow_material = 2131296989;
        public static final int abc_action_bar_stacked_max_height = 2131296983;
        public static final int abc_action_bar_stacked_tab_max_width = 2131296984;
        public static final int notification_large_icon_width = 2131297062;
        public static final int notification_large_icon_height = 2131297061;
        public static final int notification_icon_height_width = 2131296974;
        public static final int notification_subtext_size = 2131297066;
        public static final int attach_sheet_bg_elevation = 2131296921;
        public static final int attach_sheet_bg_view_height = 2131296922;
        public static final int attach_sheet_listview_margin_top = 2131296923;
        public static final int attach_sheet_listview_padding_start_end = 2131296924;
        public static final int attach_sheet_relativelayout_button_margin_bottom = 2131296925;
        public static final int attach_sheet_relativelayout_button_margin_top = 2131296926;
        public static final int attach_sheet_textview_button_margin_end = 2131296927;
        public static final int attach_sheet_textview_button_padding_start_end = 2131296928;
        public static final int attach_sheet_textview_button_text_size = 2131296929;
        public static final int attach_sheet_textview_margin_top_start_end = 2131296930;
        public static final int attach_sheet_textview_text_size = 2131296931;
        public static final int big_content_notification_imageview_width_height = 2131296932;
        public static final int big_content_notification_relativelayout_button_margin_height = 2131296933;
        public static final int big_content_notification_relativelayout_icon_width_height = 2131296934;
        public static final int big_content_notification_relativelayout_margin = 2131296935;
        public static final int big_content_notification_textview_button_margin_bottom = 2131296936;
        public static final int big_content_notification_textview_button_margin_end = 2131296937;
        public static final int big_content_notification_textview_button_padding_start_end = 2131296938;
        public static final int big_content_notification_textview_button_text_size = 2131296939;
        public static final int big_content_notification_textview_content_text_size = 2131296940;
        public static final int big_content_notification_textview_time_padding_start = 2131296941;
        public static final int big_content_notification_textview_time_text_size = 2131296942;
        public static final int big_content_notification_textview_title_margin_bottom = 2131296943;
        public static final int big_content_notification_textview_title_margin_top_end = 2131296944;
        public static final int big_content_notification_textview_title_text_size = 2131296945;
        public static final int headup_notification_imageview_width_height = 2131296962;
        public static final int headup_notification_relativelayout_button_margin_height = 2131296963;
        public static final int headup_notification_relativelayout_button_margin_top_bottom = 2131296964;
        public static final int headup_notification_relativelayout_icon_width_height = 2131296965;
        public static final int headup_notification_relativelayout_padding_top_start_end = 2131296966;
        public static final int headup_notification_textview_button_margin_end = 2131296967;
        public static final int headup_notification_textview_button_text_size = 2131296968;
        public static final int headup_notification_textview_content_margin_start = 2131296969;
        public static final int headup_notification_textview_content_max_height = 2131296970;
        public static final int headup_notification_textview_content_text_size = 2131296971;
        public static final int headup_notification_textview_title_margin_start = 2131296972;
        public static final int headup_notification_textview_title_text_size = 2131296973;
        public static final int title_text_size = 2131296975;
        public static final int title_view_padding_start = 2131296977;
        public static final int title_view_padding_end = 2131296976;
        public static final int title_view_padding_top = 2131296978;
        public static final int content_list_sub_text_size = 2131296953;
        public static final int content_list_main_text_size = 2131296950;
        /**
         * This field and the three after it have no initializer; the static block at the end of
         * DimenRes assigns them. Java's definite-assignment rule requires a blank static final to
         * be assigned exactly once during static initialization, so removing its line from the
         * block, or assigning it twice, stops the class from compiling. Unlike their
         * literal-initialized neighbours these are not constant expressions, so they cannot serve
         * as switch case labels or annotation values, and each read fetches the value from this
         * class at run time.
         */
        public static final int content_list_item_single_line_min_height;
        public static final int content_list_item_mulit_line_min_height;
        public static final int content_list_single_line_margin_bottom;
        public static final int content_list_mulit_line_margin_bottom;
        public static final int content_icon_witdh_height = 2131296947;
        public static final int content_icon_frame_witdh_height = 2131296946;
        public static final int content_text_line_spacing_extra = 2131296958;
        public static final int content_text_frame_margin_start = 2131296957;
        public static final int content_sub_desc_text_size = 2131296956;
        public static final int content_sub_desc_margin_top = 2131296955;
        public static final int content_sub_desc_margin_bottom = 2131296954;
        /**
         * Three more blank finals that follow the same rules as the list-item fields above and are
         * also set in the static block below.
         */
        public static final int content_view_margin_top;
        public static final int content_view_margin_start;
        public static final int content_view_margin_end;

        static {
            // Assigns the seven blank finals declared above, in alphabetical order of name rather
            // than declaration order; the order has no effect, because each right-hand side is a
            // literal and no statement reads another field. The block runs once, when DimenRes is
            // initialized, which a first read of one of these seven fields triggers. A read of a
            // literal-initialized field of this class does not trigger it, since that value is
            // already inlined at the reading site.
            content_list_item_mulit_line_min_height = 2131296948;
            content_list_item_single_line_min_height = 2131296949;
            content_list_mulit_line_margin_bottom = 2131296951;
            content_list_single_line_margin_bottom = 2131296952;
            // Until this block has run, a read of these fields from inside DimenRes's own static
            // initialization would see the int default 0, so any static code added here that uses
            // them has to come after these assignments.
            content_view_margin_end = 2131296959;
            content_view_margin_start = 2131296960;
            content_view_margin_top = 2131296961;
        }
    }

    /**
     * Holds string identifiers: mostly inlined constants plus a few blank finals set in the static
     * block at the bottom. The inlining rule from DimenRes applies here too. Code compiled against
     * lib_name or abc_search_hint holds the number directly. Code reading button_cancel or
     * request_permissions_function reads it from this class at run time, so it picks up a changed
     * value without being recompiled.
     */
    public static final class StringRes {
        public static final int permissions_dialog_sub_disc = 2131165208;
        public static final int abc_action_bar_home_description = 2131165184;
        public static final int abc_action_bar_home_subtitle_description_format = 2131165186;
        public static final int abc_action_bar_home_description_format = 2131165185;
        public static final int abc_action_bar_up_description = 2131165187;
        public static final int abc_action_menu_overflow_description = 2131165188;
        public static final int abc_action_mode_done = 2131165189;
        public static final int abc_activity_chooser_view_see_all = 2131165190;
        public static final int abc_activitychooserview_choose_application = 2131165191;
        public static final int abc_capital_off = 2131165192;
        public static final int abc_capital_on = 2131165193;
        public static final int abc_search_hint = 2131165194;
        public static final int abc_searchview_description_search = 2131165197;
        public static final int abc_searchview_description_query = 2131165196;
        public static final int abc_searchview_description_clear = 2131165195;
        public static final int abc_searchview_description_submit = 2131165198;
        public static final int abc_searchview_description_voice = 2131165199;
        public static final int abc_shareactionprovider_share_with_application = 2131165201;
        public static final int abc_shareactionprovider_share_with = 2131165200;
        public static final int abc_toolbar_collapse_description = 2131165202;
        /**
         * Set in the static block below rather than here; the three button_ fields and the four
         * request_permissions_ fields declared without initializers are the blank finals of this
         * class.
         */
        public static final int button_cancel;
        public static final int status_bar_notification_info_overflow = 2131165204;
        public static final int abc_font_family_headline_material = 2131165567;
        public static final int button_later;
        public static final int button_settings;
        public static final int abc_font_family_subhead_material = 2131165569;
        public static final int abc_font_family_menu_material = 2131165568;
        public static final int abc_font_family_display_3_material = 2131165565;
        public static final int abc_font_family_display_1_material = 2131165563;
        public static final int abc_font_family_display_2_material = 2131165564;
        public static final int abc_font_family_caption_material = 2131165562;
        public static final int abc_font_family_button_material = 2131165561;
        public static final int abc_font_family_body_1_material = 2131165559;
        public static final int abc_font_family_body_2_material = 2131165560;
        public static final int abc_font_family_title_material = 2131165570;
        public static final int abc_font_family_display_4_material = 2131165566;
        public static final int search_menu_title = 2131165203;
        /**
         * The plain and _with_platform_signature variants are separate identifiers with adjacent
         * values, 2131165209 and 2131165210, and nothing here chooses between them, so a caller
         * selects the variant by field name.
         */
        public static final int request_permissions_application;
        public static final int request_permissions_application_with_platform_signature;
        public static final int lib_name = 2131165611;
        public static final int request_permissions_attach_sheet_title = 2131165211;
        public static final int request_permissions_function;
        public static final int request_permissions_function_with_platform_signature;
        public static final int request_permissions_notification_title = 2131165214;

        static {
            // Sets the seven blank finals of StringRes once, when the class is first initialized,
            // in alphabetical order of name. Their values interleave with the declared constants
            // rather than forming a range of their own. For example, the button_ values 2131165205
            // to 2131165207 sit between status_bar_notification_info_overflow (2131165204) and
            // permissions_dialog_sub_disc (2131165208). Likewise,
            // request_permissions_attach_sheet_title (2131165211) lies between the application and
            // function pairs.
            button_cancel = 2131165205;
            button_later = 2131165206;
            button_settings = 2131165207;
            request_permissions_application = 2131165209;
            request_permissions_application_with_platform_signature = 2131165210;
            request_permissions_function = 2131165212;
            request_permissions_function_with_platform_signature = 2131165213;
        }
    }

    /**
     * Holds layout identifiers; dialog_content, dialog_content_list_item and dialog_title are
     * blank finals set in the static block, and the rest are inlined constants.
     */
    public static final class LayoutRes {
        public static final int select_dialog_singlechoice_material = 2130903157;
        public static final int abc_alert_dialog_button_bar_material = 2130903049;
        public static final int abc_dialog_title_material = 2130903052;
        public static final int abc_alert_dialog_material = 2130903050;
        public static final int abc_activity_chooser_view = 2130903047;
        public static final int abc_activity_chooser_view_list_item = 2130903048;
        public static final int abc_search_view = 2130903065;
        public static final int abc_expanded_menu_layout = 2130903053;
        public static final int abc_screen_content_include = 2130903060;
        public static final int abc_list_menu_item_checkbox = 2130903054;
        public static final int abc_popup_menu_header_item_layout = 2130903058;
        public static final int abc_popup_menu_item_layout = 2130903059;
        public static final int abc_screen_simple_overlay_action_mode = 2130903062;
        public static final int abc_list_menu_item_icon = 2130903055;
        public static final int abc_action_bar_up_container = 2130903041;
        public static final int abc_list_menu_item_layout = 2130903056;
        public static final int abc_action_mode_bar = 2130903045;
        public static final int abc_screen_toolbar = 2130903063;
        public static final int abc_action_menu_item_layout = 2130903043;
        public static final int abc_list_menu_item_radio = 2130903057;
        public static final int abc_select_dialog_material = 2130903066;
        public static final int abc_search_dropdown_item_icons_2line = 2130903064;
        public static final int abc_action_menu_layout = 2130903044;
        public static final int abc_screen_simple = 2130903061;
        public static final int abc_action_bar_title_item = 2130903040;
        public static final int abc_action_bar_view_list_nav_layout = 2130903042;
        public static final int abc_action_mode_close_item_material = 2130903046;
        public static final int notification_big_content = 2130903139;
        public static final int notification_media_cancel_action = 2130903142;
        public static final int notification_media_action = 2130903141;
        public static final int attach_sheet = 2130903072;
        public static final int notification_template_part_chronometer = 2130903152;
        public static final int notification_template_part_time = 2130903153;
        public static final int support_simple_spinner_dropdown_item = 2130903161;
        public static final int notification_template_big_media_narrow = 2130903145;
        /**
         * Blank final whose value comes from the static block below, so a read of it initializes
         * LayoutRes at run time instead of being inlined.
         */
        public static final int dialog_content;
        public static final int select_dialog_multichoice_material = 2130903156;
        public static final int notification_template_big_media = 2130903143;
        public static final int notification_template_media = 2130903150;
        public static final int select_dialog_item_material = 2130903155;
        public static final int dialog_content_list_item;
        public static final int notification_head_up = 2130903140;
        public static final int dialog_title;

        static {
            // Assigns the three blank finals of LayoutRes when the class is first initialized.
            // dialog_content (2130903085) and dialog_content_list_item (2130903086) are adjacent
            // values, while dialog_title (2130903091) is five higher. The right-hand sides are
            // literals that depend on nothing else, so the three lines could appear in any order
            // with the same result.
            dialog_content = 2130903085;
            dialog_content_list_item = 2130903086;
            dialog_title = 2130903091;
        }
    }

    /**
     * Holds id identifiers. Several names differ only by a letter or suffix yet map to unrelated
     * numbers, so an id has to be copied exactly. For example, tv_content (2131624584) is separate
     * from tv_contentText, which the static block sets to 2131624115. Likewise tv_time
     * (2131624583) is separate from time (2131624594).
     */
    public static final class IdRes {
        public static final int rl_title = 2131624582;
        /**
         * Blank final set to 2131624045 in the static block; unlike tv_time just below, a read of
         * it initializes IdRes at run time rather than being inlined.
         */
        public static final int tv_title;
        public static final int tv_time = 2131624583;
        public static final int tv_contentText;
        public static final int tv_content = 2131624584;
        public static final int action_divider = 2131624590;
        public static final int status_bar_latest_event_content = 2131624588;
        public static final int cancel_action = 2131624587;
        public static final int text2 = 2131624602;
        /**
         * tv_setting and tv_settings are separate constants holding different numbers, 2131624585
         * and 2131624047, so the one a caller gets depends entirely on which exact name it writes.
         */
        public static final int tv_setting = 2131624585;
        public static final int action0 = 2131624586;
        /**
         * This value is consecutive with two blank finals from the static block: tv_title is
         * 2131624045, lv_permissionList is 2131624046 and this field is 2131624047.
         */
        public static final int tv_settings = 2131624047;
        public static final int action_context_bar = 2131624008;
        public static final int title = 2131623981;
        /**
         * Blank final, assigned 2131624116 in the static block; it belongs to a run of consecutive
         * values with rl_frame and the other list-item ids.
         */
        public static final int rl_listItem;
        public static final int line1 = 2131624601;
        public static final int action_bar = 2131624007;
        public static final int text = 2131624604;
        public static final int media_actions = 2131624589;
        public static final int action_bar_title = 2131623972;
        public static final int action_bar_subtitle = 2131623973;
        public static final int action_bar_root = 2131624002;
        /**
         * Blank final, assigned 2131624046 in the static block, one above tv_title.
         */
        public static final int lv_permissionList;
        public static final int scrollIndicatorDown = 2131623990;
        public static final int disableHome = 2131623948;
        public static final int homeAsUp = 2131623949;
        public static final int up = 2131623944;
        public static final int search_mag_icon = 2131624014;
        public static final int src_over = 2131623960;
        public static final int none = 2131623950;
        public static final int time = 2131624594;
        public static final int beginning = 2131623962;
        public static final int line3 = 2131624603;
        public static final int search_close_btn = 2131624017;
        public static final int image = 2131623977;
        public static final int action_bar_activity_content = 2131623936;
        public static final int action_bar_spinner = 2131623937;
        public static final int checkbox = 2131623998;
        public static final int screen = 2131623957;
        public static final int showHome = 2131623952;
        public static final int showTitle = 2131623953;
        public static final int home = 2131623940;
        public static final int edit_query = 2131624009;
        public static final int textSpacerNoButtons = 2131623989;
        public static final int contentPanel = 2131623985;
        public static final int parentPanel = 2131623984;
        public static final int buttonPanel = 2131623982;
        public static final int middle = 2131623964;
        public static final int info = 2131624596;
        public static final int chronometer = 2131624595;
        public static final int action_mode_bar = 2131624004;
        public static final int action_mode_bar_stub = 2131624003;
        public static final int collapseActionView = 2131623966;
        public static final int expanded_menu = 2131623997;
        public static final int expand_activities_button = 2131623976;
        public static final int showCustom = 2131623951;
        public static final int submenuarrow = 2131624001;
        public static final int select_dialog_listview = 2131624021;
        public static final int icon = 2131623980;
        public static final int progress_circular = 2131623941;
        public static final int src_in = 2131623959;
        public static final int bottom = 2131623970;
        public static final int top = 2131623971;
        public static final int decor_content_parent = 2131624005;
        public static final int title_template = 2131623994;
        public static final int progress_horizontal = 2131623942;
        public static final int spacer = 2131623983;
        public static final int topPanel = 2131623993;
        public static final int scrollView = 2131623987;
        public static final int radio = 2131624000;
        public static final int search_edit_frame = 2131624013;
        public static final int search_badge = 2131624011;
        public static final int search_bar = 2131624010;
        public static final int search_go_btn = 2131624019;
        public static final int search_plate = 2131624015;
        public static final int search_src_text = 2131624016;
        /**
         * Blank final, assigned 2131624118 in the static block, one above rl_frame (2131624117).
         */
        public static final int iv_icon;
        public static final int alertTitle = 2131623995;
        public static final int search_button = 2131624012;
        public static final int end = 2131623963;
        public static final int src_atop = 2131623958;
        public static final int list_item = 2131623979;
        public static final int split_action_bar = 2131623943;
        public static final int normal = 2131623946;
        public static final int multiply = 2131623956;
        public static final int never = 2131623968;
        public static final int always = 2131623965;
        public static final int search_voice_btn = 2131624020;
        public static final int tabMode = 2131623947;
        public static final int custom = 2131623992;
        public static final int end_padder = 2131624605;
        public static final int shortcut = 2131623999;
        public static final int rl_icon = 2131624580;
        public static final int rl_contents = 2131624581;
        /**
         * rl_frame (2131624117) is an inlined constant, but its value sits inside the run
         * 2131624115 to 2131624120 that the static block fills with blank finals, between
         * rl_listItem and iv_icon.
         */
        public static final int rl_frame = 2131624117;
        public static final int listMode = 2131623945;
        public static final int submit_area = 2131624018;
        public static final int action_menu_presenter = 2131623939;
        public static final int action_menu_divider = 2131623938;
        public static final int ifRoom = 2131623967;
        public static final int scrollIndicatorUp = 2131623986;
        public static final int action_mode_close_button = 2131623974;
        public static final int withText = 2131623969;
        public static final int wrap_content = 2131623961;
        public static final int action_bar_container = 2131624006;
        public static final int activity_chooser_view_content = 2131623975;
        public static final int add = 2131623955;
        public static final int customPanel = 2131623991;
        public static final int useLogo = 2131623954;
        /**
         * Blank final, assigned 2131624119 in the static block, one above iv_icon.
         */
        public static final int tv_mainText;
        public static final int default_activity_button = 2131623978;
        /**
         * Blank final, assigned 2131624120 in the static block, the highest value of the list-item
         * run.
         */
        public static final int tv_subText;

        static {
            // Sets the seven blank finals of IdRes in alphabetical order of name, which matches
            // the other holders' blocks. The block runs once, when IdRes is first initialized
            // through one of these fields. A field added without an initializer must also get
            // exactly one assignment here, or the class will not compile.
            iv_icon = 2131624118;
            lv_permissionList = 2131624046;
            rl_listItem = 2131624116;
            tv_contentText = 2131624115;
            tv_mainText = 2131624119;
            tv_subText = 2131624120;
            tv_title = 2131624045;
        }
    }
}
