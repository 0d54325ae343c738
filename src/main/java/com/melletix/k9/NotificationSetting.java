/*
 * Holds one account's new-mail alert choices (ring and tone, vibration pattern and count, LED and
 * its colour) as plain fields set one at a time; being Serializable, it can be written out as part
 * of a serialized object graph.
 */
package com.melletix.k9;

import java.io.Serializable;

/**
 * How new mail of an account is announced: sound, vibration and LED.
 */
public class NotificationSetting implements Serializable {
    /**
     * Fixed serialization version; changing it makes copies written earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private boolean ring;
    private String ringtone;
    private boolean vibrate;
    private int vibratePattern;
    private int vibrateTimes;
    private boolean led;
    private int ledColor;

    public void setRing(boolean ring) {
        this.ring = ring;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public void setVibratePattern(int vibratePattern) {
        this.vibratePattern = vibratePattern;
    }

    public void setVibrateTimes(int vibrateTimes) {
        this.vibrateTimes = vibrateTimes;
    }

    public void setLed(boolean led) {
        this.led = led;
    }

    public void setLedColor(int ledColor) {
        this.ledColor = ledColor;
    }
}
