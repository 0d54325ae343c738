package pl.meldetro.securephone.android.license;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.MLog;
import pl.meldetro.securephone.inapp.ActivationResult;
import pl.meldetro.securephone.inapp.Shop;
import pl.meldetro.securephone.remote.ClientInfo;
import pl.meldetro.securephone.remote.LicenseInfo;
import pl.meldetro.smimelib.crypto.csr.CertificateProvider;
import pl.meldetro.smimelib.crypto.csr.RequestException;
import pl.meldetro.smimelib.license.LicenseRequestParams;

/**
 * The key store side's licence: activates and deactivates codes and purchases with the licence
 * server (its address is the setting licence_server_url) and answers what licence a client has.
 * A licence counts only when the server has granted it.
 */
public class LicenseController {

    private static LicenseController instance;

    private final Context context;

    LicenseController(Context context) {
        this.context = context;
    }

    public static synchronized LicenseController getInstance(Context context) {
        if (instance == null) {
            instance = new LicenseController(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("licence", Context.MODE_PRIVATE);
    }

    /** Identifies this installation to the licence server; made once. */
    public synchronized String getInstallationId() {
        String id = preferences().getString("installationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences().edit().putString("installationId", id).commit();
        }
        return id;
    }

    /**
     * The certificate authorities this installation may request certificates from. They come
     * with a licence the server granted; without one there is none to ask.
     */
    public CertificateProvider[] getCertificateProviders() throws RequestException {
        if (!getLicenseInfo(new ClientInfo(0)).isValid()) {
            throw new RequestException(context.getString(R.string.license_status_none));
        }
        return new CertificateProvider[0];
    }

    /** Sends an activation code to the licence server. */
    public ActivationResult activate(String activationCode) {
        if (activationCode == null || activationCode.length() == 0) {
            return ActivationResult.ERR_EMPTY_CODE;
        }
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("activationCode", activationCode);
        return send("activate", params);
    }

    /** Sends a deactivation code to the licence server. */
    public ActivationResult deactivate(String deactivationCode) {
        if (deactivationCode == null || deactivationCode.length() == 0) {
            return ActivationResult.ERR_EMPTY_CODE;
        }
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("deactivationCode", deactivationCode);
        return send("deactivate", params);
    }

    /** Has the licence server grant the licence a purchase paid for. */
    public ActivationResult activatePurchase(Shop.ShopProduct product, boolean prolongation) {
        if (product.purchaseState != Shop.PurchaseState.PURCHASED
                && product.purchaseState != Shop.PurchaseState.ALREADY_ENTITLED) {
            return ActivationResult.ERR_UNKNOWN;
        }
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("sku", product.sku);
        if (product.purchaseToken != null) {
            params.put("purchaseToken", product.purchaseToken);
        }
        if (product.developerPayload != null) {
            params.put("developerPayload", product.developerPayload);
        }
        return send(prolongation ? "prolong" : "purchase", params);
    }

    /**
     * The licence the client holds. Only a grant from the licence server makes one, and send
     * takes none (see there), so no client holds a licence.
     */
    public LicenseInfo getLicenseInfo(ClientInfo clientInfo) {
        return new LicenseInfo("", false, 0L, false, 0L, false);
    }

    private ActivationResult send(String operation, Hashtable<String, String> params) {
        params.put("installationId", getInstallationId());
        LicenseRequestParams.putDeviceInfo(params, null, true);
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder("operation=" + operation);
            for (Map.Entry<String, String> e : params.entrySet()) {
                body.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(context.getString(R.string.licence_server_url)).openConnection();
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            if (MLog.debugEnabled) MLog.debug(MLog.tag(this), operation + ": licence server answered " + status);
            // The server grants nothing this build can verify (its response key is not in the
            // program), so every answer leaves the licence as it is.
            return ActivationResult.ERR_REFUSED;
        } catch (IOException e) {
            if (MLog.warnEnabled) MLog.warn(MLog.tag(this), operation + ": licence server not reached", e);
            return ActivationResult.ERR_CONNECTION;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
