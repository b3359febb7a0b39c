/*
 * Declares 65 public int constants grouped by name prefix, with no methods or instance state.
 * Names appear in ascending alphabetical order and values rise with them by exactly one per line,
 * from 2131296256 to 2131296320, so each value equals the first plus the name's zero-based
 * position. Every field is a static final compile-time constant, so Java copies the values into
 * any class that reads them, and that class keeps the old numbers until it is recompiled.
 */
package app.places;

public final class LayoutIds {
    /**
     * First of 28 names beginning with abc_; it sits at position 0, so its value is the base of
     * the sequence.
     */
    public static final int abc_action_bar_title_item = 2131296256;
    public static final int abc_action_bar_up_container = 2131296257;
    public static final int abc_action_menu_item_layout = 2131296258;
    public static final int abc_action_menu_layout = 2131296259;
    public static final int abc_action_mode_bar = 2131296260;
    public static final int abc_action_mode_close_item_material = 2131296261;
    public static final int abc_activity_chooser_view = 2131296262;
    public static final int abc_activity_chooser_view_list_item = 2131296263;
    public static final int abc_alert_dialog_button_bar_material = 2131296264;
    public static final int abc_alert_dialog_material = 2131296265;
    public static final int abc_alert_dialog_title_material = 2131296266;
    public static final int abc_cascading_menu_item_layout = 2131296267;
    public static final int abc_dialog_title_material = 2131296268;
    public static final int abc_expanded_menu_layout = 2131296269;
    public static final int abc_list_menu_item_checkbox = 2131296270;
    public static final int abc_list_menu_item_icon = 2131296271;
    public static final int abc_list_menu_item_layout = 2131296272;
    public static final int abc_list_menu_item_radio = 2131296273;
    public static final int abc_popup_menu_header_item_layout = 2131296274;
    public static final int abc_popup_menu_item_layout = 2131296275;
    public static final int abc_screen_content_include = 2131296276;
    public static final int abc_screen_simple = 2131296277;
    public static final int abc_screen_simple_overlay_action_mode = 2131296278;
    public static final int abc_screen_toolbar = 2131296279;
    public static final int abc_search_dropdown_item_icons_2line = 2131296280;
    public static final int abc_search_view = 2131296281;
    public static final int abc_select_dialog_material = 2131296282;
    public static final int abc_tooltip = 2131296283;
    /**
     * The 15 notification names follow directly, starting at position 28, which gives 2131296256 +
     * 28 = 2131296284.
     */
    public static final int notification_action = 2131296284;
    public static final int notification_action_tombstone = 2131296285;
    public static final int notification_media_action = 2131296286;
    public static final int notification_media_cancel_action = 2131296287;
    public static final int notification_template_big_media = 2131296288;
    public static final int notification_template_big_media_custom = 2131296289;
    public static final int notification_template_big_media_narrow = 2131296290;
    public static final int notification_template_big_media_narrow_custom = 2131296291;
    public static final int notification_template_custom_big = 2131296292;
    public static final int notification_template_icon_group = 2131296293;
    public static final int notification_template_lines_media = 2131296294;
    public static final int notification_template_media = 2131296295;
    public static final int notification_template_media_custom = 2131296296;
    public static final int notification_template_part_chronometer = 2131296297;
    public static final int notification_template_part_time = 2131296298;
    /**
     * Eight names share the places_autocomplete_ prefix, at positions 43 through 50.
     */
    public static final int places_autocomplete_error_text = 2131296299;
    public static final int places_autocomplete_fragment = 2131296300;
    public static final int places_autocomplete_item_powered_by_google = 2131296301;
    public static final int places_autocomplete_item_prediction = 2131296302;
    public static final int places_autocomplete_main_fullscreen = 2131296303;
    public static final int places_autocomplete_main_overlay = 2131296304;
    public static final int places_autocomplete_progress = 2131296305;
    public static final int places_autocomplete_search_bar = 2131296306;
    /**
     * Three select_dialog_ names and one support_ name fill positions 51 through 54.
     */
    public static final int select_dialog_item_material = 2131296307;
    public static final int select_dialog_multichoice_material = 2131296308;
    public static final int select_dialog_singlechoice_material = 2131296309;
    public static final int support_simple_spinner_dropdown_item = 2131296310;
    /**
     * The last ten names take positions 55 to 64; widget_config, for instance, is at position 58,
     * so 2131296256 + 58 = 2131296314.
     */
    public static final int widget_2_1 = 2131296311;
    public static final int widget_4_1 = 2131296312;
    /**
     * Digits sort before letters, so widget_2_1, widget_4_1 and widget_4_2 come before
     * widget_config in both name and value.
     */
    public static final int widget_4_2 = 2131296313;
    public static final int widget_config = 2131296314;
    public static final int widget_config_list_item = 2131296315;
    public static final int widget_current_inc = 2131296316;
    public static final int widget_initial = 2131296317;
    public static final int widget_initial_2_1 = 2131296318;
    public static final int widget_time_and_location_inc_2_1 = 2131296319;
    public static final int widget_time_and_location_inc_4_1 = 2131296320;
}
