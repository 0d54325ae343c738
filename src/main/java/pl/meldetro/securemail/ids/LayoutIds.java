/*
 * Maps layout names to fixed integer resource ids so code can refer to layouts through these
 * constants. Most fields are constant expressions, which the compiler copies into every class that
 * reads them. Six are blank finals assigned in the static block; those are read from this class at
 * run time, and reading one triggers its initialization. Values increase down the list, and no two
 * fields share a value.
 */
package pl.meldetro.securemail.ids;

/**
 * Every member is static, and being final the class cannot be subclassed.
 */
public final class LayoutIds {

    /**
     * The abs__ run takes every value from 2130903041 to 2130903063, one apart, in declaration
     * order.
     */
    public static final int abs__action_bar_home = 2130903041;
    public static final int abs__action_bar_tab = 2130903042;
    public static final int abs__action_bar_tab_bar_view = 2130903043;
    public static final int abs__action_bar_title_item = 2130903044;
    public static final int abs__action_menu_item_layout = 2130903045;
    public static final int abs__action_menu_layout = 2130903046;
    public static final int abs__action_mode_bar = 2130903047;
    public static final int abs__action_mode_close_item = 2130903048;
    public static final int abs__activity_chooser_view = 2130903049;
    public static final int abs__activity_chooser_view_list_item = 2130903050;
    public static final int abs__dialog_title_holo = 2130903051;
    public static final int abs__list_menu_item_checkbox = 2130903052;
    public static final int abs__list_menu_item_icon = 2130903053;
    public static final int abs__list_menu_item_layout = 2130903054;
    public static final int abs__list_menu_item_radio = 2130903055;
    public static final int abs__popup_menu_item_layout = 2130903056;
    public static final int abs__screen_action_bar = 2130903057;
    public static final int abs__screen_action_bar_overlay = 2130903058;
    public static final int abs__screen_simple = 2130903059;
    public static final int abs__screen_simple_overlay_action_mode = 2130903060;
    public static final int abs__search_dropdown_item_icons_2line = 2130903061;
    public static final int abs__search_view = 2130903062;
    public static final int abs__simple_dropdown_hint = 2130903063;
    public static final int alert_dialog_holo = 2130903104;
    /**
     * A blank final is not a constant variable, so it cannot be a switch case label and is not
     * inlined. Its value, 2130903105, is set in the static block and falls between
     * alert_dialog_holo and alert_dialog_message.
     */
    public static final int alert_dialog_holo_list;
    public static final int alert_dialog_message = 2130903106;
    public static final int alert_dialog_progress_holo = 2130903107;
    /**
     * Assigned 2130903108 in the static block, one above alert_dialog_progress_holo at 2130903107.
     */
    public static final int alert_dialog_title;
    public static final int breadcrumbs_in_fragment = 2130903113;
    public static final int calendar_view = 2130903115;
    /**
     * This field and the next are blank finals, set below to 2130903135 and 2130903136.
     */
    public static final int contacts_import_dialog;
    public static final int contacts_import_dialog_item;
    public static final int date_picker_dialog = 2130903150;
    public static final int date_picker_holo = 2130903151;
    /**
     * Set below to 2130903152, directly after date_picker_holo at 2130903151.
     */
    public static final int dialog;
    public static final int expandable_list_content = 2130903202;
    public static final int expanded_menu_layout = 2130903203;
    public static final int fragment_bread_crumb_item = 2130903211;
    public static final int fragment_bread_crumbs = 2130903212;
    public static final int list_content = 2130903249;
    /**
     * Set below to 2130903250, between list_content at 2130903249 and list_item_checked at
     * 2130903252; no field here uses 2130903251.
     */
    public static final int list_element;
    public static final int list_item_checked = 2130903252;
    public static final int list_menu_item_checkbox = 2130903253;
    public static final int list_menu_item_icon = 2130903254;
    public static final int list_menu_item_layout = 2130903255;
    public static final int list_menu_item_radio = 2130903256;
    public static final int message_list_undo_row = 2130903283;
    public static final int message_view_certificate = 2130903286;
    public static final int number_picker_with_selector_wheel = 2130903298;
    /**
     * The preference run covers 2130903310 through 2130903324 with no gaps.
     */
    public static final int preference_category_holo = 2130903310;
    public static final int preference_child_holo = 2130903311;
    public static final int preference_dialog_edittext = 2130903312;
    public static final int preference_dialog_numberpicker = 2130903313;
    public static final int preference_dialog_seekbar = 2130903314;
    public static final int preference_dialog_seekbar_widget = 2130903315;
    public static final int preference_header_item = 2130903316;
    public static final int preference_holo = 2130903317;
    public static final int preference_information_holo = 2130903318;
    public static final int preference_list_content = 2130903319;
    public static final int preference_list_content_single = 2130903320;
    public static final int preference_list_fragment = 2130903321;
    public static final int preference_widget_checkbox = 2130903322;
    public static final int preference_widget_seekbar = 2130903323;
    public static final int preference_widget_switch = 2130903324;
    public static final int progress_dialog_holo = 2130903328;
    public static final int select_dialog_holo = 2130903344;
    public static final int select_dialog_item_holo = 2130903345;
    public static final int select_dialog_multichoice_holo = 2130903346;
    public static final int select_dialog_singlechoice_holo = 2130903347;
    /**
     * The sherlock and simple entries together run from 2130903349 to 2130903364 without gaps.
     */
    public static final int sherlock_spinner_dropdown_item = 2130903349;
    public static final int sherlock_spinner_item = 2130903350;
    public static final int sherlock_spinner_item_1 = 2130903351;
    public static final int sherlock_spinner_item_2 = 2130903352;
    public static final int simple_dropdown_hint = 2130903353;
    public static final int simple_dropdown_item_1line = 2130903354;
    public static final int simple_list_item_1 = 2130903355;
    public static final int simple_list_item_2 = 2130903356;
    public static final int simple_list_item_2_single_choice = 2130903357;
    public static final int simple_list_item_activated_1 = 2130903358;
    public static final int simple_list_item_activated_2 = 2130903359;
    public static final int simple_list_item_checked = 2130903360;
    public static final int simple_list_item_multiple_choice = 2130903361;
    public static final int simple_list_item_single_choice = 2130903362;
    public static final int simple_spinner_dropdown_item = 2130903363;
    public static final int simple_spinner_item = 2130903364;
    public static final int time_picker_dialog = 2130903385;
    public static final int time_picker_holo = 2130903386;
    /**
     * This is the highest layout value in the class.
     */
    public static final int worldcup_tab_indicator_holo = 2130903399;

    static {
        // Each blank final must be assigned exactly once before initialization ends. Dropping one
        // of these lines or adding a second assignment is a compile error. Their order does not
        // matter because none reads another.
        alert_dialog_holo_list = 2130903105;
        alert_dialog_title = 2130903108;
        contacts_import_dialog = 2130903135;
        contacts_import_dialog_item = 2130903136;
        dialog = 2130903152;
        list_element = 2130903250;
    }
}
