/*
 * Holds one license record (validity flag, start and expiration dates, product sku, distributor)
 * and converts it to and from a compact binary form. Instances come from fromPurchase, from
 * deserialize or from parsed server responses. serialize and deserialize share one versioned
 * layout in which a zero timestamp or a zero length stands for null.
 */
package pl.meldetro.smimelib.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import pl.meldetro.securephone.inapp.ApplicationType;
import pl.meldetro.securephone.inapp.Distributor;
import pl.meldetro.securephone.inapp.LicenseProduct;
import pl.meldetro.securephone.inapp.Shop;
import pl.meldetro.smimelib.util.StreamReader;

public class License {

    private Distributor distributor;
    private boolean valid;
    private Date expirationDate;
    private Date startDate;
    private String sku;

    /**
     * The issueDate argument becomes the start date.
     */
    public License(boolean valid, Date expirationDate, Date issueDate, String sku, Distributor distributor) {
        this.valid = valid;
        this.expirationDate = expirationDate;
        this.startDate = issueDate;
        this.sku = sku;
        this.distributor = distributor;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public boolean isValid() {
        return valid;
    }


    public ApplicationType getApplicationType() {
        // Both product lookups go through LicenseProduct.fromSKU on the stored sku.
        return getLicenseProduct().applicationProduct;
    }

    public LicenseProduct getLicenseProduct() {
        return LicenseProduct.fromSKU(sku);
    }

    /**
     * Layout: version byte 1, validity boolean, expiration and start millis, then the sku and the
     * distributor name, each as a two-byte length plus bytes in the platform default charset.
     * Returns null if writing fails.
     */
    public byte[] serialize() {
        // Write to stream
        ByteArrayOutputStream obaos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(obaos);
        byte[] data = null;

        try {
            // Write record version
            out.writeByte(1);

            // Write common data
            out.writeBoolean(valid);
            // A date exactly at the epoch is also written as 0, so it reads back as null.
            if (expirationDate == null) {
                out.writeLong(0);
            } else {
                out.writeLong(expirationDate.getTime());
            }
            if (startDate == null) {
                out.writeLong(0);
            } else {
                out.writeLong(startDate.getTime());
            }
            if (sku == null) {
                out.writeShort(0);
            } else {
                byte[] bSku = sku.getBytes();
                out.writeShort(bSku.length);
                out.write(bSku);
            }
            if (distributor == null) {
                out.writeShort(0);
            } else {
                byte[] bDistributor = distributor.name().getBytes();
                out.writeShort(bDistributor.length);
                out.write(bDistributor);
            }
            out.flush();
            data = obaos.toByteArray();
        } catch (IOException localIOException) {
        }
        return data;
    }

    public static License fromPurchase(Shop.ShopProduct product, Distributor distributor) {
        License l = null;
        if (product != null) {
            // Error and refunded purchases yield null, as does a null product.
            if (product.purchaseState != Shop.PurchaseState.ERROR
                    && product.purchaseState != Shop.PurchaseState.REFUNDED) {
                LicenseProduct p = LicenseProduct.fromSKU(product.sku);
                Calendar cal = Calendar.getInstance();
                // For Google Play the period counts from now; for other distributors it counts
                // from the purchase time.
                if (distributor != Distributor.GOOGLE_PLAY)
                    cal.setTimeInMillis(product.purchaseTime);
                // Calendar clamps month ends: a purchase on the 31st plus one month lands on the
                // last day of a shorter month, and the added day then moves it one day further.
                cal.add(Calendar.MONTH, p.getValidForMonths());
                cal.add(Calendar.DAY_OF_MONTH, 1);
                Calendar startDateCal = Calendar.getInstance();

                // Valid while the computed end still lies after the current moment, which is also
                // recorded as the start date.
                boolean valid = cal.after(startDateCal);

                l = new License(valid, cal.getTime(), startDateCal.getTime(), product.sku, distributor);
            }
        }
        return l;
    }

    public static License deserialize(final byte[] bytes) {
        // Null input, an unknown record version or a truncated stream all give null.
        if (bytes == null) return null;
        final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        final DataInputStream in = new DataInputStream(bais);

        try {
            byte recordVer = in.readByte();
            License license;

            if (recordVer == 1) {
                boolean valid = in.readBoolean();

                // milliseconds from the epoch, 0 means no date
                long expTime = in.readLong();
                final Date expirationDate = expTime == 0 ? null : new Date(expTime);
                long issTime = in.readLong();
                final Date startDate = issTime == 0 ? null : new Date(issTime);

                // These are the same two-byte prefixes serialize writes; zero means the field was
                // null.
                final int skuLen = in.readShort();
                String sku = null;
                if (skuLen > 0) {
                    sku = new String(StreamReader.readBytes(in, skuLen));
                }
                final int distributorLen = in.readShort();
                Distributor distributor = null;
                if (distributorLen > 0) {
                    // The distributor is restored from the name that serialize stored.
                    distributor = Distributor.valueOf(new String(StreamReader.readBytes(in, distributorLen)));
                }


                license = new License(valid, expirationDate, startDate, sku, distributor);
            } else {
                license = null;
            }

            return license;
        } catch (IOException e) {
            return null;
        }
    }

}
