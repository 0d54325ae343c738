/*
 * Implements StatusListener as a no-op: isEnabled is false for every tag and level, and notify
 * discards everything.
 */
package pl.meldetro.securephone.migration;

import pl.meldetro.smimelib.smime.StatusListener;

final class MigrationUtils$1 implements StatusListener {
    @Override
    public boolean isEnabled(String tag, int level) { return false;}

    @Override
    public void notify(String tag, int level, Object object) {
        // DO NOTHING
    }
}
