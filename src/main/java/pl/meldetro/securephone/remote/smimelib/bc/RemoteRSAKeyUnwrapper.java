package pl.meldetro.securephone.remote.smimelib.bc;

import lib.org.bouncycastle.asn1.j.a;
import lib.org.bouncycastle.asn1.l;
import lib.org.bouncycastle.crypto.a_2;

import pl.meldetro.contrib.bc.operator.unwrap.BaseAsymmetricKeyUnwrapper;
import pl.meldetro.securephone.remote.client.RemoteKeySlot;

/**
 * Unwraps RSA keys using remote keyslot via {@link RemoteRSAEngine}
 */
public class RemoteRSAKeyUnwrapper extends BaseAsymmetricKeyUnwrapper {
    private RemoteKeySlot keySlot;

    public RemoteRSAKeyUnwrapper(a keyEncAlg, lib.org.bouncycastle.crypto.h.a privateKey,
                                 RemoteKeySlot keySlot)
    {
        super(keyEncAlg, privateKey);
        this.keySlot = keySlot;
    }

    @Override
    protected a_2 createAsymmetricUnwrapper(l params) {
        // false makes each block go to keySlot.encrypt. params is not consulted.
        return new lib.org.bouncycastle.crypto.b.a(new RemoteRSAEngine(false, keySlot));
    }
}
