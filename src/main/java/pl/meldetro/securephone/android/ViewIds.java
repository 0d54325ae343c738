/*
 * Copies the ids of the views that the key store screens look up into constants named like the
 * resources. Each field holds the R.id value with the same name, so finding a view through this
 * class is the same as finding it through R.id.
 */
package pl.meldetro.securephone.android;

import pl.meldetro.securemail.R;

/**
 * Views of the key store side, by the names its screens use.
 */
public final class ViewIds {
    /**
     * The 28 fields are kept in alphabetical order by name, ignoring case. A new view id needs
     * both the id in a layout and a field here with a matching name, or the R reference will not
     * compile.
     */
    public static final int alterTitle = R.id.alterTitle;
    public static final int back = R.id.back;
    public static final int button_positive = R.id.button_positive;
    public static final int buy_google_play_button = R.id.buy_google_play_button;
    public static final int buy_item_details = R.id.buy_item_details;
    public static final int buy_item_type_spinner = R.id.buy_item_type_spinner;
    public static final int buy_me_shop_button = R.id.buy_me_shop_button;
    /**
     * Each certwizard field for password, pin and puk has a matching retype field just below it.
     */
    public static final int certwizard_password = R.id.certwizard_password;
    public static final int certwizard_pin = R.id.certwizard_pin;
    public static final int certwizard_puk = R.id.certwizard_puk;
    public static final int certwizard_retype_password = R.id.certwizard_retype_password;
    public static final int certwizard_retype_pin = R.id.certwizard_retype_pin;
    public static final int certwizard_retype_puk = R.id.certwizard_retype_puk;
    /**
     * checkBox1, checkBox2, editText1, editText2 and textView3 have generic names. An id can
     * appear in more than one layout, so the view a lookup finds depends on which layout is
     * inflated in the hierarchy being searched.
     */
    public static final int checkBox1 = R.id.checkBox1;
    public static final int checkBox2 = R.id.checkBox2;
    public static final int editText1 = R.id.editText1;
    public static final int editText2 = R.id.editText2;
    public static final int help_close = R.id.help_close;
    public static final int license_prolongation_cancel = R.id.license_prolongation_cancel;
    public static final int license_prolongation_notification_dialog = R.id.license_prolongation_notification_dialog;
    public static final int license_prolongation_positive = R.id.license_prolongation_positive;
    public static final int next = R.id.next;
    public static final int progress_dialog_layout_root = R.id.progress_dialog_layout_root;
    public static final int progress_dialog_request = R.id.progress_dialog_request;
    public static final int remote_deactivation_code = R.id.remote_deactivation_code;
    public static final int software_keystore_backup_options_wrapper = R.id.software_keystore_backup_options_wrapper;
    public static final int software_keystore_backup_sdcard_warning_wrapper = R.id.software_keystore_backup_sdcard_warning_wrapper;
    public static final int textView3 = R.id.textView3;
}
