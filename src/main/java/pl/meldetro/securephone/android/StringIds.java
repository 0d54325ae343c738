/*
 * Copies the ids of the string resources that the key store screens use into constants named like
 * the resources, so those screens can take their texts from here. Each field is a plain copy of
 * the R.string id with the same name and holds no text itself. The text is still looked up through
 * the resources, so it follows the device language as usual.
 */
package pl.meldetro.securephone.android;

import pl.meldetro.securemail.R;

/**
 * Strings of the key store side, by the names its screens use.
 */
public final class StringIds {
    /**
     * The 27 fields are kept in alphabetical order by name. A new string needs both an entry in
     * the string resources and a field here with a matching name, or the R reference will not
     * compile.
     */
    public static final int activate_new_license_title = R.string.activate_new_license_title;
    /**
     * The eight certificate_ fields that follow form one group, split into export, export password
     * and pre-export entries by their resource names.
     */
    public static final int certificate_export_dialog_export_message = R.string.certificate_export_dialog_export_message;
    public static final int certificate_export_dialog_title = R.string.certificate_export_dialog_title;
    public static final int certificate_export_password_differ = R.string.certificate_export_password_differ;
    public static final int certificate_export_password_too_long = R.string.certificate_export_password_too_long;
    public static final int certificate_export_password_too_short = R.string.certificate_export_password_too_short;
    public static final int certificate_preexport_dialog_export_message = R.string.certificate_preexport_dialog_export_message;
    public static final int certificate_preexport_dialog_message = R.string.certificate_preexport_dialog_message;
    public static final int certificate_preexport_dialog_title = R.string.certificate_preexport_dialog_title;
    public static final int deactivate_new_license_title = R.string.deactivate_new_license_title;
    public static final int help = R.string.help;
    /**
     * The inapp fields come as title and details pairs for two dialogs, plus inapp_not_supported
     * on its own.
     */
    public static final int inapp_activation_dialog_details = R.string.inapp_activation_dialog_details;
    public static final int inapp_activation_dialog_title = R.string.inapp_activation_dialog_title;
    public static final int inapp_not_supported = R.string.inapp_not_supported;
    public static final int inapp_waiting_dialog_details = R.string.inapp_waiting_dialog_details;
    public static final int inapp_waiting_dialog_title = R.string.inapp_waiting_dialog_title;
    public static final int keystore_integrity_software_factory_cleaning_dialog_message = R.string.keystore_integrity_software_factory_cleaning_dialog_message;
    public static final int keystore_integrity_software_factory_cleaning_dialog_title = R.string.keystore_integrity_software_factory_cleaning_dialog_title;
    public static final int license_activate = R.string.license_activate;
    public static final int license_deactivate = R.string.license_deactivate;
    public static final int license_enter_activation_code = R.string.license_enter_activation_code;
    public static final int license_enter_deactivation_code = R.string.license_enter_deactivation_code;
    public static final int license_purchase_header = R.string.license_purchase_header;
    /**
     * no and yes point at generic resources that may be shared with other screens, so changing
     * their text changes it everywhere those ids are used.
     */
    public static final int no = R.string.no;
    public static final int prolongation_instructions_dialog_title = R.string.prolongation_instructions_dialog_title;
    public static final int remote_deactivation_dialog_title = R.string.remote_deactivation_dialog_title;
    public static final int yes = R.string.yes;
}
