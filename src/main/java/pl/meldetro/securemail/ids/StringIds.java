/*
 * Maps string names to fixed integer resource ids in the same two styles as the layout table. Most
 * fields are inlined constant expressions, while the fifteen blank finals declared after the
 * initialized ones are assigned in the static block and read from this class at run time. Values
 * are grouped rather than sorted: the abs__ entries come first but hold the highest values. No two
 * fields share a value.
 */
package pl.meldetro.securemail.ids;

public final class StringIds {

    /**
     * The abs__ run takes every value from 2131298744 to 2131298758, one apart.
     */
    public static final int abs__action_bar_home_description = 2131298744;
    public static final int abs__action_bar_up_description = 2131298745;
    public static final int abs__action_menu_overflow_description = 2131298746;
    public static final int abs__action_mode_done = 2131298747;
    public static final int abs__activity_chooser_view_dialog_title_default = 2131298748;
    public static final int abs__activity_chooser_view_see_all = 2131298749;
    public static final int abs__activitychooserview_choose_application = 2131298750;
    public static final int abs__searchview_description_clear = 2131298751;
    public static final int abs__searchview_description_query = 2131298752;
    public static final int abs__searchview_description_search = 2131298753;
    public static final int abs__searchview_description_submit = 2131298754;
    public static final int abs__searchview_description_voice = 2131298755;
    public static final int abs__share_action_provider_share_with = 2131298756;
    public static final int abs__shareactionprovider_share_with = 2131298757;
    public static final int abs__shareactionprovider_share_with_application = 2131298758;

    /**
     * From back_button_label to date_time_set the values run one apart, 2131298571 to 2131298583.
     * The two cert_view entries, at 2131296914 and 2131296915, lie well below every other value
     * here.
     */
    public static final int back_button_label = 2131298571;
    public static final int candidates_style = 2131298572;
    public static final int capital_off = 2131298573;
    public static final int capital_on = 2131298574;
    public static final int cert_view_ca = 2131296914;
    public static final int cert_view_self = 2131296915;
    public static final int date_picker_decrement_day_button = 2131298575;
    public static final int date_picker_decrement_month_button = 2131298576;
    public static final int date_picker_decrement_year_button = 2131298577;
    public static final int date_picker_dialog_title = 2131298578;
    public static final int date_picker_increment_day_button = 2131298579;
    public static final int date_picker_increment_month_button = 2131298580;
    public static final int date_picker_increment_year_button = 2131298581;
    public static final int date_time_done = 2131298582;
    public static final int date_time_set = 2131298583;
    /**
     * No field uses 2131298584. The value 2131298587, between next_button_label and
     * number_picker_decrement_button, belongs to no, which is assigned in the static block.
     */
    public static final int loading = 2131298585;
    public static final int next_button_label = 2131298586;
    public static final int number_picker_decrement_button = 2131298588;
    public static final int number_picker_increment_button = 2131298589;
    public static final int number_picker_increment_scroll_action = 2131298590;
    public static final int number_picker_increment_scroll_mode = 2131298591;
    public static final int ringtone_default = 2131298592;
    public static final int ringtone_picker_title = 2131298593;
    public static final int ringtone_silent = 2131298594;
    public static final int skip_button_label = 2131298595;
    /**
     * At 2131298500, this is the lowest value apart from the cert_view pair.
     */
    public static final int taptoundo = 2131298500;
    public static final int time_picker_decrement_hour_button = 2131298596;
    public static final int time_picker_decrement_minute_button = 2131298597;
    public static final int time_picker_decrement_set_am_button = 2131298598;
    public static final int time_picker_dialog_title = 2131298599;
    public static final int time_picker_increment_hour_button = 2131298600;
    public static final int time_picker_increment_minute_button = 2131298601;
    public static final int time_picker_increment_set_pm_button = 2131298602;
    /**
     * Its value, 2131298920, sits one above theme_name_worldcup, which is assigned in the static
     * block.
     */
    public static final int time_picker_separator = 2131298920;

    /**
     * These fields are blank finals. They cannot be switch case labels and are not copied into
     * reading classes; each gets its value exactly once in the static block.
     */
    public static final int contacts_import_dialog_message;
    public static final int contacts_import_dialog_no_cn;
    public static final int contacts_import_dialog_title;
    public static final int contacts_invite_dialog_message;
    public static final int contacts_invite_dialog_title;
    public static final int no;
    public static final int theme_name_holo_darkAB;
    public static final int theme_name_holo_full_dark;
    public static final int theme_name_holo_light;
    public static final int theme_name_holo_red;
    public static final int theme_name_holo_red_xmas;
    public static final int theme_name_worldcup;
    public static final int yes;
    /**
     * The title is declared before the message but gets the higher value, 2131298682. The static
     * block assigns the message first, and that order has no effect.
     */
    public static final int force_update_title;
    public static final int force_update_message;

    static {
        contacts_import_dialog_message = 2131298646;
        contacts_import_dialog_no_cn = 2131298647;
        contacts_import_dialog_title = 2131298648;
        contacts_invite_dialog_message = 2131298649;
        contacts_invite_dialog_title = 2131298650;
        force_update_message = 2131298681;
        force_update_title = 2131298682;
        no = 2131298587;
        theme_name_holo_darkAB = 2131298914;
        theme_name_holo_full_dark = 2131298915;
        theme_name_holo_light = 2131298916;
        theme_name_holo_red = 2131298917;
        theme_name_holo_red_xmas = 2131298918;
        theme_name_worldcup = 2131298919;
        // 2131298603 follows time_picker_increment_set_pm_button at 2131298602.
        yes = 2131298603;
    }

    /**
     * This public constructor lets instances be created, but they carry no state because every
     * field is static.
     */
    public StringIds() {
    }

}
