package pl.meldetro.securephone.remote.smimelib.bc;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import pl.meldetro.contrib.bc.crypto.engines.CryptoEngineRuntimeException;
import pl.meldetro.securephone.remote.client.RemoteKeySlot;
import pl.meldetro.securephone.remote.client.SecurePhoneException;
import pl.meldetro.securephone.remote.smimelib.RemoteSmimelibUtils;
import pl.meldetro.smimelib.crypto.exception.CryptoEngineException;

/**
 * Engine that does processing on remote keyslot
 */
public class RemoteRSAEngine implements AsymmetricBlockCipher {

    /**
     * Fixed at construction and independent of init: true sends blocks to keySlot.decrypt, false
     * to keySlot.encrypt.
     */
    private final boolean encrypting;
    private RSAKeyParameters privateKey;
    private boolean forSigning;
    private RemoteKeySlot keySlot;

    public RemoteRSAEngine(boolean encrypting, RemoteKeySlot keySlot) {
        this.encrypting = encrypting;
        this.keySlot = keySlot;
    }

    @Override
    public void init(boolean forEncryption, CipherParameters param)
    {
        CipherParameters k;

        // A ParametersWithRandom wrapper is unwrapped first. Whatever remains must be RSAKeyParameters or init throws.
        if (param instanceof ParametersWithRandom)
        {
            k = ((ParametersWithRandom) param).getParameters();
        }
        else
        {
            k = param;
        }
        if (!(k instanceof RSAKeyParameters)) {
            throw new IllegalArgumentException("signing requires private key of class RSAKeyParameters");
        }

        this.privateKey = (RSAKeyParameters) k;
        // forSigning decides the block sizes and how output is normalized.
        this.forSigning = forEncryption;
    }

    /**
     * Return max input block size according to BC docs (AsymmetricBlockCipher docs)
     */
    @Override
    public int getInputBlockSize() {
        // init must run first. A 2048-bit modulus gives 256 bytes, so the input block is 255 when
        // signing and 256 otherwise.
        final int bitSize = privateKey.getModulus().bitLength();
        final int maxInputBlockSize;

        if (forSigning) {
            maxInputBlockSize = (bitSize + 7) / 8 - 1;
        } else {
            maxInputBlockSize = (bitSize + 7) / 8;
        }

        return maxInputBlockSize;
    }

    /**
     * Return max output block size according to BC docs (AsymmetricBlockCipher docs)
     */
    @Override
    public int getOutputBlockSize() {
        final int bitSize = privateKey.getModulus().bitLength();
        final int maxOutputBlockSize;

        // This mirrors a(): for 2048 bits the output is 256 when signing and 255 otherwise.
        if (forSigning) {
            maxOutputBlockSize = (bitSize + 7) / 8;
        } else {
            maxOutputBlockSize = (bitSize + 7) / 8 - 1;
        }

        return maxOutputBlockSize;
    }

    @Override
    public byte[] processBlock(byte[] in, int inOff, int inLen) throws CryptoEngineRuntimeException {
        return processOnSlot(in, inOff, inLen);
    }


    /**
     * Pads the input with zeros on the left up to the modulus size, processes it on the remote key slot
     * and normalizes the result to the output block size.
     *
     * @return the output of the operation.
     * @throws CryptoEngineRuntimeException if the remote key slot reports a crypto engine error.
     */
    private byte[] processOnSlot(byte[] in, int inOff, int inLen)
            throws CryptoEngineRuntimeException {
        try {
            byte[] processedInput = padInput(in, inOff, inLen);
            byte[] output;

            try {
                // A CryptoEngineException cause is rethrown as such and wrapped below. Any other
                // cause becomes IllegalStateException.
                output = encrypting ? keySlot.decrypt(processedInput) : keySlot.encrypt(processedInput);
            } catch (SecurePhoneException e) {
                RemoteSmimelibUtils.rethrowCauseOfType(e, CryptoEngineException.class);
                RemoteSmimelibUtils.rethrowAsIllegalState(e);
                // this line below actually should be unreachable (rethrowAsIllegalState throws exception)
                output = null;
            }

            return normalizeOutput(output);
        } catch (CryptoEngineException e) {
            throw new CryptoEngineRuntimeException(e);
        }
    }

    // strips a leading zero byte, or when signing left-pads with zeros up to the output block size
    private byte[] normalizeOutput(byte[] output) {
        if(forSigning) {
            // When signing, output is fixed to b() bytes. A 257-byte result with a leading zero
            // drops that byte, and a 255-byte result gains one leading zero.
            if (output[0] == 0 && output.length > this.getOutputBlockSize()) {
                byte[] processedOutput = new byte[output.length - 1];
                System.arraycopy(output, 1, processedOutput, 0, processedOutput.length);
                output = processedOutput;
            }
            else if(output.length < this.getOutputBlockSize()) {
                byte[] processedOutput = new byte[this.getOutputBlockSize()];
                System.arraycopy(output, 0, processedOutput, processedOutput.length - output.length, output.length);
                output = processedOutput;
            }
        } else {
            // When not signing, a single leading zero is dropped whatever the length. output must
            // be non-empty.
            if (output[0] == 0) {
                byte[] processedOutput = new byte[output.length - 1];
                System.arraycopy(output, 1, processedOutput, 0, processedOutput.length);
                output = processedOutput;
            }
        }
        return output;
    }

    private byte[] padInput(byte[] in, int inOff, int inLen) {
        // enforce input size limit
        if (inLen > getInputBlockSize() + 1) {
            throw new DataLengthException("input too large for RSA cipher.");
        } else if (inLen == getInputBlockSize() + 1 && ! this.forSigning) {
            throw new DataLengthException("input too large for RSA cipher.");
        }

        byte[] processedInput = in;

        // A copy is made only for a slice, so a whole array is passed on unchanged.
        if (inOff != 0 || inLen != in.length)
        {
            processedInput = new byte[inLen];

            System.arraycopy(in, inOff, processedInput, 0, inLen);
        }

        // pad input with zeros from left if needed
        if (inLen < getModulusBytes()) {
            byte[] paddedInput = new byte[getModulusBytes()];
            System.arraycopy(processedInput, 0, paddedInput, paddedInput.length - inLen, inLen);
            processedInput = paddedInput;
        }

        return processedInput;
    }

    /**
     *
     * @return number of modulus bytes for current key
     */
    public int getModulusBytes() {
        int paramSize = privateKey.getModulus().bitLength();
        return (paramSize + 7) / 8;
    }
}
