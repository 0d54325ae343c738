/*
 * Holds one cached license check result and restores it from a versioned binary record.
 * deserialize yields null for a null array, an unknown version or a short read. equals and
 * hashCode compare the same five fields and leave out the product id and the check date.
 */
package pl.meldetro.smimelib.licensecache;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

import pl.meldetro.smimelib.util.StreamReader;

public class CachedLicenseInfo {

    private boolean active;
    private String productId;
    private String applicationCode;

    private boolean enabled;

    private Date expiryDate;

    private String installationId;

    private Date checkDate;

    /**
     * Fields are stored as given; null strings and dates are allowed and are handled by equals and
     * hashCode.
     */
    public CachedLicenseInfo(boolean active, String productId, String applicationCode, boolean enabled, Date expiryDate, String installationId, Date checkDate )
    {
        this.active = active;
        this.productId = productId;
        this.applicationCode = applicationCode;
        this.enabled = enabled;
        this.expiryDate = expiryDate;
        this.installationId = installationId;
        this.checkDate = checkDate;
    }

    @Override
    public boolean equals(Object o) {
        // self check
        if (o == this) {
            return true;
        }

        if (!(o instanceof CachedLicenseInfo)) {
            return false;
        }

        // cast to right type
        CachedLicenseInfo other = (CachedLicenseInfo) o;

        if (this.active != other.active) {
            return false;
        }

        if (this.enabled != other.enabled) {
            return false;
        }

        // Each string and the date compare null-safely: two nulls match, but one null does not.
        if (this.applicationCode == null) {
            if (other.applicationCode != null)
                return false;
        } else if (!this.applicationCode.equals(other.applicationCode)) {
            return false;
        }

        if (this.installationId == null) {
            if (other.installationId != null)
                return false;
        } else if (!this.installationId.equals(other.installationId)) {
            return false;
        }

        if (this.expiryDate == null) {
            if (other.expiryDate != null)
                return false;
        } else if (!this.expiryDate.equals(other.expiryDate)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;

        // Uses exactly the fields equals compares, so equal records share a hash.
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (active ? 1 : 0);
        result = 31 * result + (expiryDate == null ? 0 : expiryDate.hashCode());
        result = 31 * result + (installationId == null ? 0 : installationId.hashCode());
        result = 31 * result + (applicationCode != null ? applicationCode.hashCode() : 0);

        return result;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public String getProductId()
    {
        return productId;
    }

    public Date getExpiryDate()

    {
        return this.expiryDate;
    }

    public static CachedLicenseInfo deserialize(final byte[] bytes) {
        if (bytes == null) return null;
        final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        final DataInputStream in = new DataInputStream(bais);

        try {
            // Layout: version byte 1, active and enabled booleans, expiry and check millis, then
            // application code, installation id and product id, each as a two-byte length plus
            // bytes in the platform default charset.
            byte recordVer = in.readByte();
            CachedLicenseInfo info;

            if (recordVer == 1)
            {
                boolean active = in.readBoolean();
                boolean enabled = in.readBoolean();

                // milliseconds from the epoch, 0 means no date
                long expTime = in.readLong();
                // An expiry exactly at the epoch also reads as null.
                final Date certExpireAt = expTime == 0 ? null : new Date(expTime);
                long checkDateInMillis = in.readLong();
                final Date checkDate = (checkDateInMillis == 0) ? null : new Date(checkDateInMillis);
                // first, read application code
                final int aCodeLen = in.readShort();
                // A zero length gives null, never an empty string.
                final String applicationCode = aCodeLen == 0 ? null :
                        new String(StreamReader.readBytes(in, aCodeLen));
                // then installation Id
                final int iIdLen = in.readShort();
                final String installationId = iIdLen == 0 ? null :
                        new String(StreamReader.readBytes(in, iIdLen));
                // finally, product id
                final int pIdLen = in.readShort();
                final String productId = pIdLen == 0 ? null :
                        new String(StreamReader.readBytes(in, pIdLen));


                // Arguments are reordered to match the constructor: product id comes second there,
                // though it is read last.
                info = new CachedLicenseInfo(active, productId, applicationCode, enabled,
                        certExpireAt, installationId, checkDate);

            }
            else
            {
                // Other record versions are not understood and give null.
                info = null;
            }

            return info;
        } catch (IOException e) {
            // A truncated record surfaces as an IOException and also gives null.
            return null;
        }
    }
}
