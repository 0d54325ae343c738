/*
 * Puts a checked-exception API over an IRemoteKeySlot binder. Each method creates a fresh
 * ExceptionInfo and passes it with its arguments to the remote slot. It then calls throwIfSet, so
 * an error recorded remotely is raised, and only then returns the result; a transport
 * RemoteException is wrapped in SecurePhoneException. Overloads without an AuthCallback pass null,
 * and getPublicKey also rebuilds an RSA key locally.
 */
package pl.meldetro.securephone.remote.client;

import android.os.RemoteException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import pl.meldetro.securephone.remote.ExceptionInfo;
import pl.meldetro.securephone.remote.IRemoteKeySlot;
import pl.meldetro.securephone.remote.PublicKeyInfo;

public class RemoteKeySlot {
    /**
     * The binder proxy that does all the key work; this class holds no other state.
     */
    private IRemoteKeySlot slot;

    public RemoteKeySlot(IRemoteKeySlot slot) {
        this.slot = slot;
    }

    /**
     * Same as the two-argument decrypt with a null AuthCallback.
     */
    public byte[] decrypt(byte[] ciphertext) throws SecurePhoneException {
        return decrypt(ciphertext, null);
    }


    /**
     * A fresh ExceptionInfo per call keeps an error recorded in one call from being raised by
     * another.
     */
    public byte[] decrypt(byte[] ciphertext, AuthCallback callback) throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            // callback, possibly null, is passed to the remote slot unchanged.
            byte[] result = slot.decrypt(ciphertext, callback, exceptionInfo);
            exceptionInfo.throwIfSet();
            return result;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }


    /**
     * Same as the two-argument encrypt with a null AuthCallback.
     */
    public byte[] encrypt(byte[] plaintext) throws SecurePhoneException {
        return encrypt(plaintext, null);
    }


    public byte[] encrypt(byte[] plaintext, AuthCallback callback) throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            byte[] result = slot.encrypt(plaintext, callback, exceptionInfo);
            // The result comes back only if throwIfSet finds no recorded error.
            exceptionInfo.throwIfSet();
            return result;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }


    public byte[] getKeyData() throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            byte[] result = slot.getKeyData(exceptionInfo);
            exceptionInfo.throwIfSet();
            return result;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }


    /**
     * oid is forwarded as a short to pick which blob the remote slot returns.
     */
    public byte[] getKeyBlob(short oid) throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            byte[] result = slot.getKeyBlob(oid, exceptionInfo);
            exceptionInfo.throwIfSet();
            return result;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }

    public RSAPublicKey getPublicKey() throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            PublicKeyInfo pki = slot.getPublicKeyInfo(exceptionInfo);
            // Checked before pki is used, so a remote error is raised instead of reaching the key
            // construction.
            exceptionInfo.throwIfSet();

            // RSAPublicKeySpec takes the modulus first and the public exponent second.
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(pki.getModulus(), pki.getPublicExponent());
            // An invalid spec and a missing RSA provider are both wrapped in SecurePhoneException
            // below.
            KeyFactory kf = KeyFactory.getInstance("RSA");
            // The cast holds because the RSA KeyFactory builds an RSAPublicKey from an
            // RSAPublicKeySpec.
            RSAPublicKey pk = (RSAPublicKey)kf.generatePublic(keySpec);
            return pk;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        } catch (InvalidKeySpecException e) {
            throw new SecurePhoneException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new SecurePhoneException(e);
        }
    }


    /**
     * getAlias, getLabel, getSubject, getSlotName and getFactoryName share one pattern, each
     * forwarding to the slot method of the same name.
     */
    public String getAlias() throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            String result = slot.getAlias(exceptionInfo);
            exceptionInfo.throwIfSet();
            return result;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }


    public String getLabel() throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            String result = slot.getLabel(exceptionInfo);
            exceptionInfo.throwIfSet();
            return result;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }


    public String getSubject() throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            String result = slot.getSubject(exceptionInfo);
            exceptionInfo.throwIfSet();
            return result;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }


    public String getSlotName() throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            String result = slot.getSlotName(exceptionInfo);
            exceptionInfo.throwIfSet();
            return result;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }


    public String getFactoryName() throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            String result = slot.getFactoryName(exceptionInfo);
            exceptionInfo.throwIfSet();
            return result;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }


    /**
     * Returns the remote slot's boolean verdict; a recorded error throws instead of returning
     * false.
     */
    public boolean verify(byte[] data) throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            boolean result = slot.verify(data, exceptionInfo);
            exceptionInfo.throwIfSet();
            return result;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }

    
    /**
     * Same as the two-argument deleteKey with a null AuthCallback.
     */
    public void deleteKey(byte[] data) throws SecurePhoneException {
        deleteKey(data, null);
    }


    public void deleteKey(byte[] data, AuthCallback callback) throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            // Nothing is returned; success means throwIfSet found no recorded error.
            slot.deleteKey(data, callback, exceptionInfo);
            exceptionInfo.throwIfSet();
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }

}
