/*
 * Builds Bouncy Castle content signers that pair a digest chosen by the digest algorithm id with
 * RemoteRSADigestSigner bound to the given remote key slot; the superclass calls createSigner when
 * it builds a signer.
 */
package pl.meldetro.securephone.remote.smimelib.bc;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcContentSignerBuilder;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;

import pl.meldetro.securephone.remote.client.RemoteKeySlot;

/**
 * Signer builder that does signing on remote keyslot.
 */
public class RemoteRSAContentSignerBuilder extends BcContentSignerBuilder {
    private RemoteKeySlot keySlot;

    public RemoteRSAContentSignerBuilder(AlgorithmIdentifier sigAlgId, AlgorithmIdentifier digestAlgId, RemoteKeySlot keySlot) {
        super(sigAlgId, digestAlgId);
        this.keySlot = keySlot;
    }


    @Override
    protected Signer createSigner(AlgorithmIdentifier sigAlgId, AlgorithmIdentifier digestAlgId) throws OperatorCreationException
    {
        // An unsupported digest algorithm id makes the provider throw OperatorCreationException.
        Digest digest = BcDefaultDigestProvider.INSTANCE.get(digestAlgId);
        return new RemoteRSADigestSigner(digest, keySlot);
    }
}
