/*
 * Carries an error across a Parcel as an int flag, a message and the Throwable cause. The cause
 * goes through Java serialization wrapped in Base64 and travels as a byte array. The remote side
 * calls setError to fill the object. The receiver reads it back through readFromParcel and calls
 * throwIfSet to rethrow it as a SecurePhoneException.
 */
package pl.meldetro.securephone.remote;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import pl.meldetro.securephone.android.AppLog;
import pl.meldetro.securephone.remote.client.SecurePhoneException;

public class ExceptionInfo implements Parcelable {
    public static final Creator CREATOR = new ExceptionInfoCreator();
    private Throwable cause;
    private String message;
    /**
     * Kept as an int so it can be written with writeInt; 1 means an error and 0 means none.
     */
    private int errorFlag;

    public ExceptionInfo() {
    }

    public ExceptionInfo(Parcel in) {
        readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(errorFlag);
        out.writeString(message);
        out.writeByteArray(serializeCause());
    }

    /**
     * Reads the flag, message and cause in the same order writeToParcel writes them.
     */
    public void readFromParcel(Parcel in) {
        errorFlag = in.readInt();
        message = in.readString();
        cause = deserializeCause(in.createByteArray());
    }

    /**
     * Any failure, such as a cause holding a non-Serializable object, is swallowed and yields
     * null, which is then written as a null array. A null cause serializes normally as a null
     * reference.
     */
    private byte[] serializeCause() {
        byte[] ret = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream base64OutputStream = new Base64OutputStream(baos,
                    Base64.DEFAULT);
            ObjectOutputStream oos = new ObjectOutputStream(base64OutputStream);
            oos.writeObject(cause);
            // Closing the object stream also closes the Base64 stream, which flushes its final
            // encoded bytes and padding into baos; reading baos before this would lose the tail.
            oos.close();
            ret = baos.toByteArray();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * A null array, as sent when serializing failed, makes the ByteArrayInputStream constructor
     * throw. The catch turns that, and any corrupt data or unknown class, into a null cause.
     */
    private Throwable deserializeCause(byte[] bytes) {
        Throwable throwable = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            InputStream base64InputStream = new Base64InputStream(bais,
                    Base64.DEFAULT);
            ObjectInputStream ois = new ObjectInputStream(base64InputStream);
            throwable = (Throwable) ois.readObject();
        } catch (Exception e) {
        }
        return throwable;
    }

    public void throwIfSet() throws SecurePhoneException {
        if (isError())
            throw new SecurePhoneException(getMessage(), getCause());
    }

    /**
     * Logs the cause when debug logging is on, then sets all three fields so that the receiver's
     * throwIfSet will throw.
     */
    public void setError(String message, Throwable cause) {
        if (AppLog.debugEnabled) {
            AppLog.debug(AppLog.tag(this), "Exception in remote object!!!", cause);
        }
        setErrorFlag(true);
        setMessage(message);
        setCause(cause);
    }

    public boolean isError() {
        return (errorFlag != 0);
    }

    public void setErrorFlag(boolean errorFlag) {
        this.errorFlag = errorFlag ? 1 : 0;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Throwable getCause() {
        return cause;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }
}
