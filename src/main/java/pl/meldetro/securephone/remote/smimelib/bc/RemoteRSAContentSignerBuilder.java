package pl.meldetro.securephone.remote.smimelib.bc;

import lib.org.bouncycastle.asn1.j.a;
import lib.org.bouncycastle.crypto.g_2;
import lib.org.bouncycastle.crypto.j_2;
import lib.org.bouncycastle.operator.OperatorCreationException;
import lib.org.bouncycastle.operator.a.b;
import lib.org.bouncycastle.operator.a.o;

import pl.meldetro.securephone.remote.client.RemoteKeySlot;

/**
 * Signer builder that does signing on remote keyslot.
 */
public class RemoteRSAContentSignerBuilder extends b {
    private RemoteKeySlot keySlot;

    public RemoteRSAContentSignerBuilder(a sigAlgId, a digestAlgId, RemoteKeySlot keySlot) {
        super(sigAlgId, digestAlgId);
        this.keySlot = keySlot;
    }


    @Override
    protected j_2 a(a sigAlgId, a digestAlgId) throws OperatorCreationException
    {
        // The digest is made locally from digestAlgId, and the signing itself goes through the key
        // slot.
        g_2 digest = o.a(digestAlgId);
        return new RemoteRSADigestSigner(digest, keySlot);
    }
}
