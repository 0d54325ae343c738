/*
 * Passes a public key, given by its modulus and exponent, through a Parcel. Each value travels as
 * a BigInteger two's-complement byte array, and the two are read back in the same order they are
 * written.
 */
package pl.meldetro.securephone.remote;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;

public class PublicKeyInfo implements Parcelable {
    public static final Creator CREATOR = new PublicKeyInfoCreator();
    private BigInteger modulus;
    private BigInteger exponent;

    public PublicKeyInfo(BigInteger modulus, BigInteger exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    }

    public PublicKeyInfo(Parcel in) {
        // The byte arrays keep the sign: toByteArray writes 128 as 00 80, so new BigInteger reads
        // it back as 128 rather than -128.
        modulus = new BigInteger(in.createByteArray());
        exponent = new BigInteger(in.createByteArray());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeByteArray(modulus.toByteArray());
        out.writeByteArray(exponent.toByteArray());
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPublicExponent() {
        return exponent;
    }
}
