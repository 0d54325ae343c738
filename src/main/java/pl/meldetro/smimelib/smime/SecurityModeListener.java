package pl.meldetro.smimelib.smime;

/**
 * Listener of SecurityPolicy changes.
 */
public interface SecurityModeListener {

    /**
     * Called when the security mode changes.
     * @param oldMode old mode
     * @param newMode new mode
     */
    void onSMIMEMessageModeChange(int oldMode, int newMode);
}
