/*
 * Static Android helpers: toasts posted to the UI thread, menu key detection, certificate name
 * extraction, delayed hiding of WebView zoom controls, a network check, boolean preferences read
 * through the configuration provider's context, and reflection and hex debug strings. The three
 * toast methods share one rule. Only Toast.LENGTH_SHORT goes through showToastAdjusted, which may
 * place the toast by a view's position. Any other duration becomes a plain long toast.
 */
package pl.meldetro.securephone.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.lang.reflect.Field;
import java.util.Formatter;

import org.bouncycastle.cert.X509CertificateHolder;

public class Utils {
	/**
	 * Goes through runOnUiThread, so it can be called from any thread. The anchor for positioning
	 * is the activity's content root.
	 */
	public static void showToast(final Activity activity, final int stringId, final int duration) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only LENGTH_SHORT is positioned; any other value, including an invalid one, is
				// shown as LENGTH_LONG.
				if (duration == Toast.LENGTH_SHORT) {
					Utils.showToastAdjusted(activity, activity.findViewById(android.R.id.content), activity.getResources().getString(stringId),
							Toast.LENGTH_SHORT);
				} else {
					Toast.makeText(activity, stringId, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public static void showFinishDialog(SherlockFragmentActivity activity, String title, String message) {
		// The arguments go to showDialog as message first, then title.
		FinishOperationDialogFragment.showDialog(activity, message, title);
	}

	public static void showFinishDialogForResource(SherlockFragmentActivity activity, int resourceId, String message) {
		showFinishDialog(activity, activity.getString(resourceId), message);
	}

	public static void showToastText(final Activity activity, final String text, final int duration) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (duration == Toast.LENGTH_SHORT) {
					Utils.showToastAdjusted(activity, activity.findViewById(android.R.id.content), text,
							Toast.LENGTH_SHORT);
				} else {
					Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Same as showToastText, but the short toast is placed by the given view rather than the
	 * content root.
	 */
	public static void showToastNearView(final Activity activity, final View view, final String text,
			final int duration) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (duration == Toast.LENGTH_SHORT) {
					Utils.showToastAdjusted(activity, view, text, Toast.LENGTH_SHORT);
				} else {
					Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public static boolean hasMenuKey(Context context) {
		// Before API 14 a menu key is assumed to exist; from API 14 on, ViewConfiguration decides.
		boolean hasMenuButton = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			hasMenuButton = hasPermanentMenuKey(context);
		}
		return hasMenuButton;
	}

	/**
	 * Kept as a separate method so the API 14 call is only reached after the version check in
	 * hasMenuKey.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static boolean hasPermanentMenuKey(Context context) {
		ViewConfiguration config = ViewConfiguration.get(context);
		return config.hasPermanentMenuKey();
	}

	public static void showToastAdjusted(final Activity activity, final View view, final String text,
			final int duration) {
		Toast toast = Toast.makeText(activity, text, duration);
		// For a view on the left half the toast keeps its default place. Otherwise it goes to the
		// top, offset down by the view's screen y. A view at (800, 300) on a 1080-wide screen
		// gives 800 ≥ 540, so the toast sits 300 px from the top.
		if (!isViewOnLeftHalf(activity, view)) {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			toast.setGravity(Gravity.TOP, 0, location[1]);
		}
		toast.show();
	}

	public static boolean isViewOnLeftHalf(final Activity activity, final View view) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int screenWidth = metrics.widthPixels;
		int[] location = new int[2];
		view.getLocationOnScreen(location);

		// Uses the view's left edge and integer half width: width 1080 gives 540, so x = 539 is
		// left and x = 540 is not.
		boolean onLeft = location[0] < screenWidth / 2;
		return onLeft;
	}

	public static String getCertificateName(X509CertificateHolder certificate) {
		// Returns the certificate's email as resolved by CertificateUtils, not its common name.
		return pl.meldetro.smimelib.crypto.cert.CertificateUtils.getEmail(certificate);
	}

	/**
	 * Splits the text of cert.getIssuer() on commas and takes the first part starting with "CN". It
	 * returns the text after the first "=". "CN=test,O=org" gives "test". With no such part, or a
	 * part with no "=", it returns "".
	 */
	public static String getCommonName(X509CertificateHolder cert) {
		// Parts keep their leading space after the comma, so "O=org, CN=test" yields " CN=test".
		// That part fails the case-sensitive startsWith check, and the result is "".
		String distinguishedName = cert.getIssuer().toString();
		String[] split = distinguishedName.split(",");

		int i = 0;
		for (; i < split.length; i++) {
			if (split[i].startsWith("CN")) {
				break;
			}
		}

		if (i < split.length) {
			// is common name part
			String[] commonNameSplit = split[i].split("=");
			String commonName = "";
			if (commonNameSplit.length > 1) { // can be just one
				// Only the piece after the first "=" is kept: "CN=a=b" gives "a".
				commonName = commonNameSplit[1];
			}
			return commonName;
		} else {
			return "";
		}
	}

	public static void hideZoomControlsDelayed(Handler handler, final WebView webView) {
		// A null WebView does nothing. Otherwise zoom controls are hidden after the system's
		// zoom-controls timeout, on the handler's thread.
		if (webView != null) {
			final long ZOOM_CONTROLS_TIMEOUT = ViewConfiguration.getZoomControlsTimeout();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					webView.getSettings().setDisplayZoomControls(false);
				}
			}, ZOOM_CONTROLS_TIMEOUT);
		}
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, getActiveNetworkInfo returns null and the result is false.
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	public static boolean isSystemTrustStoreEnabled() {
		// The key and the default both come from resources, so the default applies until the
		// preference is written.
		return getPrefBoolean(R.string.pref_key_truststore_system, R.bool.pref_truststore_system_default);
	}

	public static boolean isAppTrustStoreEnabled() {
		return getPrefBoolean(R.string.pref_key_truststore_application, R.bool.pref_truststore_application_default);
	}

	public static boolean getPrefBoolean(int prefKeyId, int defaultId) {
		// Relies on the global configuration provider already having a context; the key name and
		// default value are resolved from its resources.
		Context context = AndroidConfigurationProvider.getInstance().getContext();
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				context.getResources().getString(prefKeyId), context.getResources().getBoolean(defaultId));
	}

	/**
	 * Returns reflection-based debug string
	 */
	public static String toDebugString(Object o) throws IllegalArgumentException, IllegalAccessException,
			SecurityException {
		// Covers only fields declared on the runtime class, not inherited ones. It makes private
		// fields readable and skips null values. A class Foo with a = 1 and b = null gives
		// "Foo{a:1; }".
		StringBuilder sb = new StringBuilder();
		sb.append(o.getClass().getSimpleName() + "{");
		for (Field field : o.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			Object value = field.get(o);
			if (value != null) {
				sb.append(field.getName() + ":" + value + "; ");
			}
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Converts binary data to a hexadecimal string
	 * 
	 * @param bytes
	 *            an array with binary data
	 * @return the same data converted to human-readable hex string
	 */
	public static String toHex(byte[] bytes) {
		StringBuilder buf = new StringBuilder(bytes.length * 2);
		Formatter formatter = new Formatter(buf);
		for (byte b : bytes) {
			// Each byte becomes two lowercase hex digits; %x treats a negative byte as unsigned,
			// so -1 becomes "ff". An empty array gives "".
			formatter.format("%02x", b);
		}
		formatter.close();
		return buf.toString();
	}
}
