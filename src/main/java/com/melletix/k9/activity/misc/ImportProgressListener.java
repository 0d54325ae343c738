/*
 * Declares callbacks for an account settings import: onProgress reports progress as text, and
 * onFinished reports one account's name together with an ImportResult. Each result pairs a string
 * resource id describing it with a success flag, and OK is the only result marked successful.
 */
package com.melletix.k9.activity.misc;

import pl.meldetro.securemail.R;

public abstract class ImportProgressListener {

    public abstract void onProgress(String progress);

    public abstract void onFinished(String accountName, ImportResult result);

    public enum ImportResult {
        OK(R.string.import_accounts_settings_result_description_ok, true),
        ALREADY_EXISTS(R.string.import_accounts_settings_result_description_already_exists, false),
        FAILURE(R.string.import_accounts_settings_result_description_failure, false),
        TOO_MANY_DEVICES(R.string.import_accounts_settings_result_description_too_many_devices, false);

        private final int resourceId;
        private final boolean success;

        ImportResult(int resourceId, boolean success) {
            this.resourceId = resourceId;
            this.success = success;
        }

        public int getResourceId() {
            return resourceId;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
