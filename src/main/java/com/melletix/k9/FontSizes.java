/*
 * Holds a global font size level, stored in shared preferences, and turns it into a scale factor
 * applied to fixed default sizes for titles, body text and other parts. Levels 0 to 3 give fixed
 * scales, while -1 follows the system font scale. The same level also selects a WebView text size.
 */
package com.melletix.k9;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.webkit.WebSettings;

public class FontSizes {

    public void save(SharedPreferences.Editor editor) {
        editor.putInt("font_size_global", globalSize);
    }

    public void load(SharedPreferences prefs) {
        // A missing preference yields -1, so a fresh install follows the system font scale.
        globalSize = prefs.getInt("font_size_global", -1);
    }

    /**
     * Truncates toward zero: at scale 0.85, 14 becomes 11.9 and then 11.
     */
    int scaled(int targetValue) {
        float scale = getScale();
        return (int) (scale * targetValue);
    }

    //Getters

    /**
     * @return 0.7, 0.85, 1 or 1.2 depending on the global font size setting,
     *         or the system font scale when the setting is -1
     */
    public float getScale() {
        float scale = 1.0f;

        // globalSize is 0 until load or setGlobalSize runs, which selects 0.7 rather than the
        // system scale.
        switch (globalSize) {
        case 0: {
            scale = .7f;
            break;
        }
        case 1: {
            scale = .85f;
            break;
        }
        case 2: {
            scale = 1.0f;
            break;
        }
        case 3: {
            scale = 1.2f;
            break;
        }
        case -1: {
            // Reads the setting as a string first and, if that fails (a missing value makes
            // parseFloat throw), reads it as a float with default 1.0; if both fail the scale
            // stays 1.0.
            try {
                String fontScaleString = android.provider.Settings.System
                        .getString(K9.app.getContentResolver(),
                                   Settings.System.FONT_SCALE);
                scale = Float.parseFloat(fontScaleString);
            } catch (Exception e) {
                MLog.debug(MLog.getTag(getClass()), "Unable to determine system font scale setting - method 1");
                try {
                    scale = Settings.System
                            .getFloat(K9.app.getContentResolver(),
                                      Settings.System.FONT_SCALE, 1.0f);
                } catch (Exception e1) {
                    MLog.debug(MLog.getTag(getClass()), "Unable to determine system font scale setting - method 2");
                }
            }
            break;
        }
        default: {
            scale = 1;
            break;
        }
        }

        return scale;
    }

    public int getTitleSize() {
        return scaled(titleSize);
    }

    public int getSenderSize() {
        return scaled(senderSize);
    }

    public int getSubjectSize() {
        return scaled(subjectSize);
    }

    public int getDateSize() {
        return scaled(dateSize);
    }

    public int getListSize() {
        return scaled(listSize);
    }

    public int getBodySize() {
        return scaled(bodySize);
    }

    public int getHeaderSize() {
        return scaled(headerSize);
    }

    public int getSmallSize() {
        return scaled(smallSize);
    }

    public int getBaseSizePercent() {
        int scaledValue = scaled(baseSize);
        // Built from the truncated scaled size, so it is coarser than the scale: at 0.85, 12
        // becomes 10 and the result is 83, not 85.
        return (int) (100f * ((float) scaledValue / ((float) baseSize)));
    }

    public WebSettings.TextSize getWebTextSize() {
        WebSettings.TextSize textSize;
        // Uses only the stored level, so -1 maps to NORMAL here even though getScale follows the
        // system scale for it.
        switch (globalSize) {
            case 0:
                textSize = WebSettings.TextSize.SMALLEST;
                break;
            case 1:
                textSize = WebSettings.TextSize.SMALLER;
                break;
            case 2:
                textSize = WebSettings.TextSize.NORMAL;
                break;
            case 3:
                textSize = WebSettings.TextSize.LARGEST;
                break;
            default:
                textSize = WebSettings.TextSize.NORMAL;
        }
        return textSize;
    }

    //Setters

    public void setGlobalSize(int globalSize) {
        // There is no range check: levels other than 0 to 3 and -1 give scale 1 and NORMAL web
        // text.
        this.globalSize = globalSize;
    }

    // Global font size setting
    private int globalSize;

    // Default settings
    private int titleSize = 18;

    private int subjectSize = 14;

    private int dateSize = 16;

    private int senderSize = 14;

    private int snippetSize = 14;

    private int listSize = 17;

    private int bodySize = 14;

    private int headerSize = 14;

    private int footerSize = 14;

    private int hintSize = 12;

    private int captionSize = 12;

    private int smallSize = 12;

    private int tinySize = 12;

    private int microSize = 10;

    private int iconSize = 10;

    /**
     * Reference size for getBaseSizePercent; it is the divisor there, so it must not be zero.
     */
    private int baseSize = 12;
}
