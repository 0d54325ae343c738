package pl.meldetro.securephone.inapp;

import pl.meldetro.securemail.R;

/**
 * The licences on sale, each known to the shop by its SKU.
 */
public enum LicenseProduct {
    SECURE_PHONE_1_YEAR("pl.meldetro.securephone.license.1year", ApplicationType.SECURE_PHONE, 12,
            R.string.license_product_secure_phone_1_year, R.string.license_product_secure_phone_1_year_details),
    SECURE_MAIL_1_YEAR("pl.meldetro.securemail.license.1year", ApplicationType.SECURE_MAIL, 12,
            R.string.license_product_secure_mail_1_year, R.string.license_product_secure_mail_1_year_details);

    private final String sku;
    public final ApplicationType applicationProduct;
    private final int validForMonths;
    public final int nameResId;
    public final int detailsResId;
    /** Whether the product can be bought now. */
    public final boolean available = true;

    LicenseProduct(String sku, ApplicationType applicationProduct, int validForMonths, int nameResId, int detailsResId) {
        this.sku = sku;
        this.applicationProduct = applicationProduct;
        this.validForMonths = validForMonths;
        this.nameResId = nameResId;
        this.detailsResId = detailsResId;
    }

    public String getProductSku() {
        return sku;
    }

    public int getValidForMonths() {
        return validForMonths;
    }

    /** The product with the SKU, or null. */
    public static LicenseProduct fromSKU(String sku) {
        for (LicenseProduct p : values()) {
            if (p.sku.equals(sku)) {
                return p;
            }
        }
        return null;
    }

    /** The product for an application code of a licence sold before SKUs, or null. */
    public static LicenseProduct forLegacyAppCode(String appCode) {
        for (LicenseProduct p : values()) {
            if (p.applicationProduct.applicationCode.equals(appCode)) {
                return p;
            }
        }
        return null;
    }
}
