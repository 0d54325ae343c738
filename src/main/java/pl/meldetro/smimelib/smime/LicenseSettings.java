/*
 * Holds persisted license and policy settings: security mode, hash algorithm and encryption
 * strength, each with a minimum, plus notification flags, license and update data and an
 * application code. It is stored as a long timestamp followed by a SerializableHashtable keyed by
 * fixed strings. readFrom first resets to defaults and then takes only entries of the expected
 * type, so missing or mistyped keys keep their default. Setting a minimum raises the matching
 * current value when it is lower. The static helpers read license and name state from
 * SmimeLibrary, not from an instance.
 */
package pl.meldetro.smimelib.smime;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

import org.logicprobe.LogicMail.util.SerializableHashtable;

import pl.meldetro.securephone.android.MLog;
import pl.meldetro.smimelib.SmimeLibrary;

/**
 * Settings that describe how license related operations of SmimeLibrary should behave.
 */
public class LicenseSettings {

    /**
     * Keys of the serialized table; renaming one makes previously stored values read back as
     * defaults.
     */
    private static String minimumSecurityModeKey = "minimum_security_mode";
    private static String defaultSecurityModeKey = "default_security_mode";
    private static String minimumHashAlgorithmKey = "minimum_hash_algorithm";
    private static String defaultHashAlgorithmKey = "default_hash_algorithm";
    private static String minimumEncryptionStrengthKey = "minimum_encryption_strength";
    private static String defaultEncryptionStrengthKey = "default_encryption_strength";
    private static String licenseNotificationsEnabledKey = "license_notifications_enabled";
    private static String licenseExpiredNotificationsEnabledKey = "license_expired_notifications_enabled";
    private static String lastLicenseNotificationDateKey = "last_license_notification_date";

    private static String licenseDataKey = "license_data";
    private static String updateDataKey = "update_data";
    private static String updateNotificationRequiredKey = "update_notification_required";
    private static String applicationCodeKey = "application_code";

    /**
     * Plain integers; SecurityPolicy passes hashAlgorithm and encryptionStrength to
     * CryptoAlgorithms as indexes.
     */
    private int securityMode;
    private int minimumSecurityMode;
    private int hashAlgorithm;
    private int minimumHashAlgorithm;

    private int encryptionStrength;
    private int minimumEncryptionStrength;

    private boolean licenseNotificationsEnabled;
    private boolean licenseExpiredNotificationsEnabled;
    private Date lastLicenseNotification;

    private byte[] updateData;
    private byte[] licenseData;
    private boolean updateNotificationRequired;
    private String applicationCode;

    // timestamp of these settings, written first when serialized
    private long timestamp;

    public static boolean isLicensed() {
        return SmimeLibrary.getLicenseInfo().isLicensed();
    }

    /**
     * The settings name wins; otherwise the license info name is used only when not licensed, and
     * a licensed install without a settings name shows three question marks.
     */
    public static String getDisplayName() {
        if (SmimeLibrary.getSettings().hasName()) {
            return SmimeLibrary.getSettings().getName();
        } else if (!SmimeLibrary.getLicenseInfo().isLicensed()) {
            return SmimeLibrary.getLicenseInfo().getName();
        } else {
            return "???";
        }
    }

    /**
     * A read failure is logged and replaces everything, timestamp included, with defaults, so a
     * truncated stream never leaves half-read values; only IOException is caught.
     */
    public LicenseSettings(DataInput dataInput) {
        try {
            readFrom(dataInput);
        } catch (IOException e) {
            if (MLog.WARN) {
                MLog.warn(MLog.tag(this), "Failed to deserialize DataInput, setting to defaults: " + e.getMessage());
            }
            resetToDefaults();
        }
    }

    public LicenseSettings() {
        resetToDefaults();
    }

    private void resetToDefaults() {
        // The default timestamp comes from the certificate source, not from the clock.
        timestamp = SmimeLibrary.getCertificateSource().getTimestamp();
        minimumSecurityMode = 0;
        // Defaults are mode 2 and hash and strength index 1 with all minimums 0; through
        // CryptoAlgorithms these mean SHA-256 with RSA and AES-128 CBC.
        securityMode = 2;
        minimumHashAlgorithm = 0;
        hashAlgorithm = 1;
        minimumEncryptionStrength = 0;
        encryptionStrength = 1;
        licenseNotificationsEnabled = true;
        licenseExpiredNotificationsEnabled = true;
        licenseData = null;
        lastLicenseNotification = null;
        updateData = null;
        updateNotificationRequired = false;
        applicationCode = null;
    }

    public int getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(int securityMode) {
        // Unlike the minimum setters, no clamping happens here, so a value below
        // minimumSecurityMode is stored as given.
        this.securityMode = securityMode;
    }

    public int getMinimumSecurityMode() {
        return minimumSecurityMode;
    }

    public void setMinimumSecurityMode(int minimumSecurityMode) {
        this.minimumSecurityMode = minimumSecurityMode;
        // Raises but never lowers: with mode 1 and a new minimum of 2 the mode becomes 2, while a
        // new minimum of 0 leaves mode 1 unchanged.
        if (securityMode < minimumSecurityMode) {
            securityMode = minimumSecurityMode;
        }
    }

    public byte[] getUpdateData() {
        return updateData;
    }

    public int getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(int hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public int getMinimumHashAlgorithm() {
        return minimumHashAlgorithm;
    }

    public void setMinimumHashAlgorithm(int minimumHashAlgorithm) {
        this.minimumHashAlgorithm = minimumHashAlgorithm;
        // Same raising rule as for the security mode.
        if (hashAlgorithm < minimumHashAlgorithm) {
            hashAlgorithm = minimumHashAlgorithm;
        }
    }

    public int getMinimumEncryptionStrength() {
        return minimumEncryptionStrength;
    }

    public void setMinimumEncryptionStrength(int minimumEncryptionStrength) {
        this.minimumEncryptionStrength = minimumEncryptionStrength;
        // Same raising rule; with strength 1 and a new minimum of 3 the strength becomes 3.
        if (encryptionStrength < minimumEncryptionStrength) {
            encryptionStrength = minimumEncryptionStrength;
        }
    }

    public int getEncryptionStrength() {
        return encryptionStrength;
    }

    public void setEncryptionStrength(int encryptionStrength) {
        this.encryptionStrength = encryptionStrength;
    }

    public void readFrom(DataInput dataInput) throws IOException {
        // Defaults come first so keys absent from the table keep their default values; the stored
        // timestamp then replaces the default one, and a stream that ends before it throws
        // EOFException.
        resetToDefaults();
        timestamp = dataInput.readLong();
        SerializableHashtable table = new SerializableHashtable();
        table.deserialize(dataInput);
        Object object = table.get(minimumSecurityModeKey);
        // Only an Integer is accepted; a value of another type is ignored and the default kept.
        if (object instanceof Integer) {
            minimumSecurityMode = (Integer) object;
        }
        // Stored values are taken as written, without the raising done by the minimum setters, so
        // a stored mode below the stored minimum stays below it.
        object = table.get(defaultSecurityModeKey);
        if (object instanceof Integer) {
            securityMode = (Integer) object;
        }

        object = table.get(minimumHashAlgorithmKey);
        if (object instanceof Integer) {
            minimumHashAlgorithm = (Integer) object;
        }
        object = table.get(defaultHashAlgorithmKey);
        if (object instanceof Integer) {
            hashAlgorithm = (Integer) object;
        }

        object = table.get(minimumEncryptionStrengthKey);
        if (object instanceof Integer) {
            minimumEncryptionStrength = (Integer) object;
        }
        object = table.get(defaultEncryptionStrengthKey);
        if (object instanceof Integer) {
            encryptionStrength = (Integer) object;
        }

        object = table.get(licenseNotificationsEnabledKey);
        if (object instanceof Boolean) {
            licenseNotificationsEnabled = (Boolean) object;
        }
        object = table.get(licenseExpiredNotificationsEnabledKey);
        if (object instanceof Boolean) {
            licenseExpiredNotificationsEnabled = (Boolean) object;
        }
        object = table.get(lastLicenseNotificationDateKey);
        // The date is kept as milliseconds since the epoch in a Long.
        if (object instanceof Long) {
            lastLicenseNotification = new Date((Long) object);
        }
        object = table.get(licenseDataKey);
        if (object instanceof byte[]) {
            licenseData = (byte[]) object;
        }
        object = table.get(updateDataKey);
        if (object instanceof byte[]) {
            updateData = (byte[]) object;
        }
        object = table.get(updateNotificationRequiredKey);
        if (object instanceof Boolean) {
            updateNotificationRequired = (Boolean) object;
        }
        object = table.get(applicationCodeKey);
        if (object instanceof String) {
            applicationCode = (String) object;
        }
    }

    public void writeTo(DataOutput dataOutput) throws IOException {
        // The timestamp is written as read or as set by resetToDefaults; writing does not refresh
        // it.
        dataOutput.writeLong(timestamp);
        SerializableHashtable table = new SerializableHashtable();
        // Numbers and flags are always written, so a round trip restores them exactly.
        table.put(minimumSecurityModeKey, new Integer(minimumSecurityMode));
        table.put(defaultSecurityModeKey, new Integer(securityMode));
        table.put(minimumHashAlgorithmKey, new Integer(minimumHashAlgorithm));
        table.put(defaultHashAlgorithmKey, new Integer(hashAlgorithm));
        table.put(minimumEncryptionStrengthKey, new Integer(minimumEncryptionStrength));
        table.put(defaultEncryptionStrengthKey, new Integer(encryptionStrength));
        table.put(licenseNotificationsEnabledKey, new Boolean(licenseNotificationsEnabled));
        table.put(licenseExpiredNotificationsEnabledKey, new Boolean(licenseExpiredNotificationsEnabled));
        // Null fields are left out of the table; on reading the absent key keeps the default null,
        // so null also round-trips.
        if (lastLicenseNotification != null) {
            table.put(lastLicenseNotificationDateKey, new Long(lastLicenseNotification.getTime()));
        }
        if (licenseData != null) {
            table.put(licenseDataKey, licenseData);
        }
        if (updateData != null) {
            table.put(updateDataKey, updateData);
        }

        table.put(updateNotificationRequiredKey, new Boolean(updateNotificationRequired));
        if (applicationCode != null) {
            table.put(applicationCodeKey, applicationCode);
        }
        table.serialize(dataOutput);
    }
}
