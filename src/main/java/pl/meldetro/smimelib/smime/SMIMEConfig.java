package pl.meldetro.smimelib.smime;

import android.content.Context;

import java.io.DataInput;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import pl.meldetro.securephone.android.AndroidConfigurationProvider;
import pl.meldetro.securephone.android.MLog;

/**
 * Settings of SMIME library.
 */
public class SMIMEConfig extends LicenseSettings {

    public SMIMEConfig() {
        super();
    }

    public SMIMEConfig(DataInput dataInput) {
        super(dataInput);
    }

    /**
     * Load SmimeLibrary settings saved in private file
     *
     * @return default settings if the file cannot be read
     */
    public static SMIMEConfig load() {
        Context context = AndroidConfigurationProvider.getInstance().getContext();
        ObjectInputStream os = null;
        FileInputStream in = null;
        SMIMEConfig smimeConf;
        try {
            // A missing file arrives as FileNotFoundException, which is an IOException, so a first
            // start falls back to defaults like any other read error.
            in = context.openFileInput("SMIMEConfig.dat");
            os = new ObjectInputStream(in);
            smimeConf = new SMIMEConfig(os);
            if (MLog.debugEnabled) {
                MLog.debug(MLog.tag(SMIMEConfig.class), "SMIMEConfig.dat file read successfully");
            }
        } catch (IOException e) {
            smimeConf = new SMIMEConfig();
            if (MLog.errorEnabled) {
                MLog.error(MLog.tag(SMIMEConfig.class),
                        "SMIMEConfig.dat read failure: " + e.getMessage() + " Using default settings.");
            }
        } finally {
            // os stays null when opening failed, so only the file stream, if opened, is closed. A close failure
            // after a good read keeps the loaded settings.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return smimeConf;
    }

    /**
     * Save this settings to file using DataOutput interface. The file will be private and saved in internal memory.
     *
     * @return true if file saved successfully, false otherwise
     */
    public boolean save() {
        Context context = AndroidConfigurationProvider.getInstance().getContext();
        boolean result = false;
        ObjectOutputStream os = null;
        try {
            try {
                // Create private file
                os = new ObjectOutputStream(context.openFileOutput("SMIMEConfig.dat", Context.MODE_PRIVATE));
                this.writeTo(os);
                os.flush();
                if (MLog.debugEnabled) {
                    MLog.debug(MLog.tag(this), "SMIMEConfig.dat file saved successfully");
                }
                // Set only after writeTo and flush both succeed. A failed write returns false and
                // may leave a partial file behind.
                result = true;
            } catch (IOException ex) {
                if (MLog.errorEnabled) {
                    MLog.error(MLog.tag(this), "SMIMEConfig.dat save failure: " + ex.getMessage());
                }
            }
        } finally {
            if (os != null) {
                try {
                    // A close failure is ignored and does not change the returned result.
                    os.close();
                } catch (IOException ignore) {
                }
            }
        }
        return result;
    }

}
