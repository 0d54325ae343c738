/*
 * Stores and checks per-feature unlock flags in the private preference file
 * "purchase_base_pro_features". Each flag sits under the feature's enum name, and its value is the
 * Base64 SHA-256 of a configured salt joined to that name, so a plain "true" written to the file
 * does not count. setFeatureEnabled writes or removes that value, while isFeatureEnabled
 * recomputes the salted hashes and compares them with the stored string.
 */
package pl.meldetro.securemail.profeatures;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.melletix.k9.MLog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pl.meldetro.securephone.android.AndroidConfigurationProvider;

public class PreferenceProFeatureChecker implements ProFeatureChecker {

    private Context context;

    public PreferenceProFeatureChecker(Context context) {
        this.context = context;
    }

    @Override
    public boolean isFeatureEnabled(ProFeature proFeature) {
        // A missing key yields "", which never equals a hash, because the encoded digest is always
        // 44 characters.
        String storedHash = context.getSharedPreferences("purchase_base_pro_features", Context.MODE_PRIVATE).getString(getFeaturePreferenceKey(proFeature), "");

        try {
            // Salts come from AndroidConfigurationProvider; if reading them or hashing throws, the
            // failure is logged and the feature reads as locked.
            return getEnabledHash(proFeature).equals(storedHash) || getDisabledHash(proFeature).equals(storedHash);
        } catch (Exception e) {
            MLog.warn(MLog.getTag(this), "Failed to check whether feature " + proFeature.name() + " is enabled", e);
        }

        return false;
    }

    /**
     * To enable feature, we store in preferences appropriate pair - preference key and value. If feature is disabled then pair is removed.
     * All value are hashed with salt and sha256 algorithm.
     */
    @Override
    public boolean setFeatureEnabled(ProFeature proFeature, boolean enabled) {
        SharedPreferences sp = context.getSharedPreferences("purchase_base_pro_features", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        try {
            if (enabled) {
                editor.putString(getFeaturePreferenceKey(proFeature), getEnabledHash(proFeature));
            } else {
                editor.remove(getFeaturePreferenceKey(proFeature));
            }
        } catch (Exception e) {
            MLog.warn(MLog.getTag(this), "Failed to enable/disable feature " + proFeature.name(), e);
            return false;
        } finally {
            // The commit runs in finally even after a failure; nothing was staged in that case,
            // because the hash is computed before putString.
            editor.commit();
        }

        return true;
    }

    /**
     * Renaming a ProFeature constant changes both the key and the hashed text, so values stored
     * under the old name stop matching.
     */
    private String getFeaturePreferenceKey(ProFeature proFeature) {
        return proFeature.name();
    }

    private String getEnabledHash(ProFeature proFeature) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        AndroidConfigurationProvider conf = AndroidConfigurationProvider.getInstance();
        String s = conf.getEnabledSalt() + getFeaturePreferenceKey(proFeature);
        return sha256Base64(s);
    }

    private String getDisabledHash(ProFeature proFeature) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        AndroidConfigurationProvider conf = AndroidConfigurationProvider.getInstance();
        String s = conf.getDisabledSalt() + getFeaturePreferenceKey(proFeature);
        return sha256Base64(s);
    }

    private String sha256Base64(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(s.getBytes());
        // A 32-byte digest encodes to 44 characters, and NO_WRAP keeps it free of line breaks so
        // plain string equality works.
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    }

}
