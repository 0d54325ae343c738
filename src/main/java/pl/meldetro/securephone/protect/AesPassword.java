package pl.meldetro.securephone.protect;

import lib.org.bouncycastle.crypto.f.a;
import lib.org.bouncycastle.crypto.g.b;
import lib.org.bouncycastle.crypto.g.c;
import lib.org.bouncycastle.crypto.h.q;
import lib.org.bouncycastle.crypto.h.r;

public class AesPassword extends PasswordDecorator {
    private byte[] key = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };

    public AesPassword(Password p) {
        super(p);
    }

    @Override
    public byte[] encrypt() throws Exception {
        byte[] plain = getPassword().encrypt();
        q aesKey = new q(key);
        // the first block of the wrapped data serves as the IV
        byte[] iv = new byte[16];
        System.arraycopy(plain, 0, iv, 0, 16);
        r params = new r(aesKey, iv);

        c cipher = new c(new a(new lib.org.bouncycastle.crypto.c.a()), new b());
        cipher.a(false, params);
        byte[] cipherText = new byte[cipher.b(plain.length)];
        int outputLength = cipher.a(plain, 0, plain.length, cipherText, 0);
        cipher.a(cipherText, outputLength);
        return cipherText;
    }

}
