package pl.meldetro.securephone.android.activity;

/**
 * Extras of the intent a root certificate import hands back.
 */
public interface CertificateImportExtras {
    String EXTRA_ROOT_CERTIFICATE_IMPORTED = "root_certificate_imported";
    String EXTRA_IMPORTED_ROOT_CERTIFICATE_NAME = "imported_root_certificate_name";
    String EXTRA_ERROR_MSG = "error_msg";
}
