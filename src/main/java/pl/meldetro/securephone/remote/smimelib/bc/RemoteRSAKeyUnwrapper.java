/*
 * Unwraps content-encryption keys by running PKCS1Encoding around a RemoteRSAEngine, so PKCS#1
 * v1.5 padding is handled in this process and the raw RSA step goes to the remote key slot. If the
 * base class passes the private key into the engine, the engine reads only its modulus, to size
 * blocks and pad input.
 */
package pl.meldetro.securephone.remote.smimelib.bc;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.crypto.AsymmetricBlockCipher;

import pl.meldetro.contrib.bc.operator.unwrap.BaseAsymmetricKeyUnwrapper;
import pl.meldetro.securephone.remote.client.RemoteKeySlot;

/**
 * Unwraps RSA keys using remote keyslot via {@link RemoteRSAEngine}
 */
public class RemoteRSAKeyUnwrapper extends BaseAsymmetricKeyUnwrapper {
    private RemoteKeySlot keySlot;

    public RemoteRSAKeyUnwrapper(AlgorithmIdentifier keyEncAlg, org.bouncycastle.crypto.params.AsymmetricKeyParameter privateKey,
                                 RemoteKeySlot keySlot)
    {
        super(keyEncAlg, privateKey);
        this.keySlot = keySlot;
    }

    @Override
    protected AsymmetricBlockCipher createAsymmetricUnwrapper(ASN1ObjectIdentifier params) {
        return new org.bouncycastle.crypto.encodings.PKCS1Encoding(new RemoteRSAEngine(false, keySlot));
    }
}
