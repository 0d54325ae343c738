/*
 * Copies selected layout resource ids into constants of this class, so the key store screens can
 * look their layouts up here. Each field holds exactly the id of the R.layout field with the same
 * name.
 */
package pl.meldetro.securephone.android;

import pl.meldetro.securemail.R;

/**
 * Layouts of the key store side, by the names its screens use.
 */
public final class LayoutIds {
    /**
     * The fields are kept in alphabetical order by name. A new layout needs both the resource and
     * a field here with a matching name, or the R reference will not compile.
     */
    public static final int buy = R.layout.buy;
    public static final int certwizard_password_layout = R.layout.certwizard_password_layout;
    public static final int certwizard_pinpuk_layout = R.layout.certwizard_pinpuk_layout;
    public static final int dialog = R.layout.dialog;
    public static final int export_certificate_set_password = R.layout.export_certificate_set_password;
    public static final int help_page_close = R.layout.help_page_close;
    public static final int help_picker = R.layout.help_picker;
    public static final int license_activate = R.layout.license_activate;
    public static final int remote_deactivation = R.layout.remote_deactivation;
    public static final int software_keystore_backup_activity = R.layout.software_keystore_backup_activity;
    public static final int software_keystore_restore_activity = R.layout.software_keystore_restore_activity;
}
