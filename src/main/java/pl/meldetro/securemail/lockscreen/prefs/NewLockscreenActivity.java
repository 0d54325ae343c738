/*
 * Hosts the screen for setting a new PIN or pattern. start passes the chosen mode by enum name in
 * the intent, and onCreate reads it back and puts the matching fragment into the container. The
 * fragment's listener calls saveLockscreen once the code is confirmed, which stores the mode and
 * password in LockscreenManager and closes the activity.
 */
package pl.meldetro.securemail.lockscreen.prefs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.activity.base.MEFragmentActivity;
import pl.meldetro.securephone.lockscreen.LockscreenManager;
import pl.meldetro.securephone.lockscreen.LockscreenManager.LockMode;

public class NewLockscreenActivity extends MEFragmentActivity {

    /**
     * Mode read from the intent in onCreate; saveLockscreen applies it only when a code is saved.
     */
    private LockMode lockMode;
    
    public static void start(Context context, LockMode mode) {
        Intent intent = new Intent(context, NewLockscreenActivity.class);
        intent.putExtra("lock_mode", mode.name());
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lockscreen_new);
        
        // valueOf throws if the extra is missing or names no LockMode constant.
        lockMode = LockMode.valueOf(getIntent().getStringExtra("lock_mode"));
        
        Fragment fragment = createFragment(lockMode);
        // NONE yields no fragment, so the container stays empty.
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.pinChangerContainer, fragment);
            transaction.commit();
        }
    }

    private Fragment createFragment(LockMode mode) {
        Fragment fragment = null;
        switch (mode) {
            case NUMBERS :
                fragment = new NewPinLockscreenFragment();
                break;
            case PATTERN:
                fragment = new NewPatternLockscreenFragment();
                break;
        }
        return fragment;
    }
    
    public void saveLockscreen(String password) {
        LockscreenManager.getInstance().setLockMode(lockMode);
        LockscreenManager.getInstance().setPassword(password);
        // After finish, LockscreenSettings.onResume reads the new mode and updates its entries.
        finish();
    }

}
