/*
 * Serializable container pairing raw certificate bytes with the store type they belong to; both
 * fields start null and are filled only through setters.
 */
package com.melletix.k9.activity.misc;

import java.io.Serializable;

public class CertificateHolder implements Serializable
{

    /**
     * Fixed so serialized instances still match this class after recompiling.
     */
    private static final long serialVersionUID = 3416946191057746353L ;
    private byte[]           mCertificate ;
    private StoreType        mStoreType ;

    public static enum StoreType
    {
        KEYSTORE,
        TRUSTSTORE
    }

    public byte[] getCertificate()
    {
        return mCertificate;
    }

    public void setCertificate( byte[] certificate )
    {
        this.mCertificate = certificate;
    }

    public StoreType getStoreType()
    {
        return mStoreType;
    }

    public void setStoreType( StoreType storeType )
    {
        this.mStoreType = storeType;
    }
}
