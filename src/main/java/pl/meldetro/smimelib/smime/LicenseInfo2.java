/*
 * Supplies an application type and raw license bytes.
 */
package pl.meldetro.smimelib.smime;

import pl.meldetro.securephone.inapp.ApplicationType;

public interface LicenseInfo2 {

    public ApplicationType getApplicationType();
    
    public byte[] getLicenseData();

}
