package pl.meldetro.securephone.lockscreen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import pl.meldetro.securephone.android.AndroidConfigurationProvider;
import pl.meldetro.securephone.android.MLog;

/**
 * Class that manages security lock for the app and provides necessary methods:
 * password checking, lock mode, scheduled locking and lockscreen settings.
 * The password hash is loaded only when needed and cleared right after use.
 */
public class LockscreenManager {

	/**
	 * How the application is unlocked: not at all, with a PIN or with a pattern.
	 */
	public enum LockMode {
		NONE, NUMBERS, PATTERN
	}

	public static class Persister {

		private Context context;

		public Persister(Context context) {
			this.context = context;
		}

		public void load(LockscreenManager manager) {

	        SharedPreferences prefs =
	                context.getSharedPreferences(PERSISTENCE_NAME, Context.MODE_PRIVATE);

	        LockMode mode = LockMode.valueOf(
	                prefs.getString(PERSISTENCE_MODE, LockMode.NONE.name()));
	        int delay = prefs.getInt(PERSISTENCE_DELAY, 0);
	        boolean showExButton = prefs.getBoolean(PERSISTENCE_SHOW_EX_BUTTON, false);
	        boolean showEnteredPattern = prefs.getBoolean(PERSISTENCE_SHOW_ENTERED_PATTERN, false);
	        boolean lockWhenScreenOff = prefs.getBoolean(PERSISTENCE_LOCK_WHEN_SCREEN_TURNS_OFF, false);
	        boolean quickUnlock = prefs.getBoolean(PERSISTENCE_QUICK_UNLOCK, false);
	        boolean privateNotifs = prefs.getBoolean(PERSISTENCE_PRIVATE_NOTIFS, false);
	        boolean forcedLockscreen = prefs.getBoolean(PERSISTENCE_FORCED_LOCKSCREEN, false);
	        boolean suppressLockscreen = prefs.getBoolean(PERSISTENCE_SUPPRESS_LOCKSCREEN, false);
	        String pass = prefs.getString(PERSISTENCE_PASS, null);

	        manager.lockMode = mode;
	        manager.lockDelayMinutes = delay;
	        manager.showExButton = showExButton;
	        manager.showEnteredPattern = showEnteredPattern;
	        manager.lockWhenScreenOff = lockWhenScreenOff;
	        manager.quickUnlock = quickUnlock;
	        manager.privateNotifs = privateNotifs;
	        manager.forcedLockscreen = forcedLockscreen;
	        manager.suppressLockscreen = suppressLockscreen;
	        manager.passHash = pass;

	        MLog.debug(logTag, "loading done");
		}

		public void save(LockscreenManager manager) {
			SharedPreferences.Editor prefs =
	                 context.getSharedPreferences(PERSISTENCE_NAME, Context.MODE_PRIVATE).edit();

			 prefs.putString(PERSISTENCE_MODE, manager.getLockMode().name());
			 prefs.putInt(PERSISTENCE_DELAY, manager.lockDelayMinutes);
			 prefs.putBoolean(PERSISTENCE_SHOW_EX_BUTTON, manager.getShowExButton());
			 prefs.putBoolean(PERSISTENCE_SHOW_ENTERED_PATTERN, manager.getShowEnteredPattern());
			 prefs.putBoolean(PERSISTENCE_LOCK_WHEN_SCREEN_TURNS_OFF, manager.getLockWhenScreenOff());
			 prefs.putBoolean(PERSISTENCE_QUICK_UNLOCK, manager.getQuickUnlock());
			 prefs.putBoolean(PERSISTENCE_PRIVATE_NOTIFS, manager.getPrivateNotifs());
			 prefs.putBoolean(PERSISTENCE_FORCED_LOCKSCREEN, manager.getForcedLockscreen());
			 prefs.putBoolean(PERSISTENCE_SUPPRESS_LOCKSCREEN, manager.getSuppressLockscreen());
			 if (!TextUtils.isEmpty(manager.passHash)) {
				 prefs.putString(PERSISTENCE_PASS, manager.passHash);
			 }

			 prefs.commit();

			 MLog.debug(logTag, "saving done");
		}

	}

	static class ScreenOffManager {

		private final Context context;

		private BroadcastReceiver screenOffReceiver;

		private IntentFilter screenOffFilter;

		public ScreenOffManager(Context context) {
			this.context = context;
			this.screenOffReceiver = new LockOnScreenOffBroadcastReceiver();
			this.screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		}

		/**
		 * Set to true if monitoring should be On, or
		 * to false to turn it Off.
		 */
		public void setMonitoring(boolean onOff) {
			if (onOff) {
				context.registerReceiver(screenOffReceiver, screenOffFilter);
			} else {
				try {
					context.unregisterReceiver(screenOffReceiver);
				} catch (IllegalArgumentException e) {
					MLog.debug(MLog.getTag(this), "Most likely receiver was not yet registered", e);
				}
			}
		}
	}

	public static class Reseter {

		private Context context;

		public Reseter(Context context) {
			this.context = context;
		}

		private String generateResetCode() {
			String resetCode;

			String tmp = RESET_SALT + AndroidConfigurationProvider.getInstance().getIdentifier()
					+ new SecureRandom().nextLong() + RESET_SALT;
			byte[] hash = hashPassword(tmp).getBytes();
	        resetCode = Base64.encodeToString(hash, Base64.DEFAULT);
	        resetCode = resetCode.substring(2, 6);

			return resetCode;
		}

		public String createResetKey() {
			SharedPreferences.Editor prefs =	context.getSharedPreferences(PERSISTENCE_RESET_NAME, Context.MODE_PRIVATE).edit();
			String resetCode = generateResetCode();

			String tmp = RESET_SALT + resetCode + RESET_SALT;

			String hash = hashPassword(tmp);

			prefs.putString(PERSISTENCE_RESET_KEY, hash);

			prefs.commit();

			return resetCode;
		}
		public boolean verifyResetKey(String key) {

			boolean validKey = false;

			SharedPreferences prefs =	context.getSharedPreferences(PERSISTENCE_RESET_NAME, Context.MODE_PRIVATE);
			String resetSecretTokenHash = prefs.getString(PERSISTENCE_RESET_KEY, null);

			String resetKeyHash = hashPassword(RESET_SALT + key + RESET_SALT);
			if (resetKeyHash.equals(resetSecretTokenHash)) {
				validKey = true;
			}

			if (validKey) {
				resetLockscreen(LockscreenManager.getInstance());
			}

			return validKey;
		}
		private void resetLockscreen(LockscreenManager manager) {

			context.getSharedPreferences(PERSISTENCE_RESET_NAME, Context.MODE_PRIVATE).edit().clear().commit();
			manager.setLockMode(LockMode.NONE);
		}

	}

	/**
	 * Broadcast receiver that handles messages about time to auto-lock the application.
	 */
	public static class LockscreenManagerReceiver extends BroadcastReceiver {

		/** Called when the BroadcastReceiver is receiving an Intent broadcast. */
		@Override
		public void onReceive(final Context context, final Intent intent) {			
			LockscreenManager.getInstance().lock();
		}
	}

	private static final String RESET_SALT = "IFbVJi_zn+YjE(/0gOin+F?uflbyw?vhOV~-dC:p9@@$]}@$/7f>aGnJjpP+9b1u";
	static final String logTag = MLog.getTag(LockscreenManager.class);
	private static LockscreenManager instance;
    
	/**
	 * Get the (singleton) instance of the class.
	 */
	public static LockscreenManager getInstance() {
		if (instance == null) {
			instance = new LockscreenManager();
		}
		return instance;
	}
	
	/**
	 * Default constructor.
	 */
	private LockscreenManager() {
		MLog.debug(logTag, "new LockscreenManager");
		
		unlocked = false;
		lockMode = LockMode.NONE;
		remainingAttempts = LockscreenManager.DEFAULT_ATTEMPTS;
		lockDelayMinutes = DEFAULT_LOCK_TIME_MINS;
		executor = new ScheduledThreadPoolExecutor(1);
		privateNotifs = false;
	}
	
	public static final String PERSISTENCE_NAME = "pin_access";
	public static final String PERSISTENCE_MODE = "mode";
	public static final String PERSISTENCE_DELAY = "delay";
	public static final String PERSISTENCE_SHOW_EX_BUTTON = "show_ex_button";
	public static final String PERSISTENCE_SHOW_ENTERED_PATTERN = "show_entered_pattern";
	public static final String PERSISTENCE_LOCK_WHEN_SCREEN_TURNS_OFF = "lock_when_screen_turns_off";
	public static final String PERSISTENCE_QUICK_UNLOCK = "quick_unlock";
	public static final String PERSISTENCE_PRIVATE_NOTIFS = "private_notifs";
	public static final String PERSISTENCE_FORCED_LOCKSCREEN = "forced_lockscreen";
	public static final String PERSISTENCE_SUPPRESS_LOCKSCREEN = "suppress_lockscreen";
	public static final String PERSISTENCE_PASS = "pass";

	public static final String PERSISTENCE_RESET_NAME = "pin_reset";
	public static final String PERSISTENCE_RESET_KEY = "reset_key";

	/** 
	 * Default duration of locking
	 */
	public static final int DEFAULT_LOCK_TIME_MINS = 1;

	/** 
	 * Initial number of remaining attempts to unlock.
	 * When it runs out, typing is disabled for a period of time
	 */
	public static final int DEFAULT_ATTEMPTS = 5;
	
	private Reseter reseter;

	/**
	 * Listener notified about countdown ticks and its end.
	 */
	OnTickListener tickListener;

	// whether Ex button should be shown
	boolean showExButton;

	// whether pattern should be shown
	boolean showEnteredPattern;

	// whether we should lock when screen is off
	boolean lockWhenScreenOff;

	// whether quick unlock is enabled
	boolean quickUnlock;

	// whether notifications hide sensitive information
	boolean privateNotifs;

	// whether the lockscreen is forced
	boolean forcedLockscreen;

	// whether the lockscreen is suppressed
	boolean suppressLockscreen;

	/**
	 * Automate the locking on screen off actions
	 */
	private ScreenOffManager screenOffManager;

	/** 
	 * Salted SHA-256 hash of the password. It is loaded when needed
	 * and cleared right after use.
	 */
	volatile String passHash;
	
	/**
	 * Indicator of whether application has been unlocked
	 */
	private boolean unlocked;
	
	/** 
	 * Current lock mode
	 */
	LockMode lockMode;

	/**
	 * Number of attempts left
	 */
	int remainingAttempts;
	
	/**
	 * Number of minutes after which application will be locked.
	 * If value is zero, application will not lock automatically.
	 */
	int lockDelayMinutes;
	
	/**
	 * Single-thread scheduled executor
	 */
	private ScheduledThreadPoolExecutor executor;
	
	/**
	 * Countdown counter after which new PIN for unlocking may be provided.
	 */
	CountDownTimer countdownTimer;
	
	/**
	 * Set the tick listener with corresponding callback methods.
	 * <p>
	 * Only one tick listener is allowed.
	 * </p>
	 * @param listener methods to be called for corresponding events
	 */
	public void setTickListener(OnTickListener listener) {
		this.tickListener = listener;
	}

	/**
	 * Remove tick listener (i.e. when unlocking screen is gone)
	 * <p>
	 * If parameter does not match with current, it will not be removed.
	 * </p>
	 * @param listener listener that shall be unregistered
	 */
	public void removeTickListener(OnTickListener listener) {
		if (listener != tickListener) {
			return;
		}
		tickListener = null;
	}

    public Reseter getReseter() {
        return reseter;
    }

	public void init(Context context) {
		this.persister = new Persister(context);
		persister.load(this);
		passHash = null;

		this.reseter = new Reseter(context);

		this.screenOffManager = new ScreenOffManager(context);
		screenOffManager.setMonitoring(getLockMode() != LockMode.NONE && getLockWhenScreenOff());
	}

	/**
	 * Check if typed password matches with the hashed one
	 * @param password typed password
	 */
	public boolean checkPassword(final String password) {
		boolean result;
		this.persister.load(this);
		String hash = hashPassword(password);
		result = hash.equals(passHash);
		passHash = null;
		return result;
	}

	/**
	 * Set new password
	 * @param password new password
	 */
	public void setPassword(final String password) {
		suppressLockscreen = false;
		String passHash = hashPassword(password);
		this.passHash = passHash;
		saveState();
		this.passHash = null;
	}

	private Persister persister;

	/**
	 * Decrement number of attempts left for entering correct PIN
	 * @return remaining number of attempts
	 */
	public int decrementAttempts() {
		remainingAttempts--;
		return getRemainingAttempts();
	}

	/**
	 * Get information about remaining attempts
	 * @return remaining number of attempts
	 */
	public int getRemainingAttempts() {
		return remainingAttempts;
	}
	
	/**
	 * Start counting down on how much time is left to take another attempt to unlock the application.
	 * <p>
	 * Also duplicate trials are contained within the time window (synchronization) 
	 * </p>
	 */
	public synchronized void startCountdown() {
		
		if (countdownTimer == null) {

			countdownTimer = new CountDownTimer(20000L, 1000L) {
	
			     public void onTick(long unlockAllowance) {
			    	if (LockscreenManager.this.tickListener != null) {
			    		tickListener.onTick(unlockAllowance);
			    	}			    	
			     }

			     public void onFinish() {

				     LockscreenManager.this.remainingAttempts = DEFAULT_ATTEMPTS;
			    	 countdownTimer = null;
			    	 if (LockscreenManager.this.tickListener != null) {
			    		 tickListener.onCountdownFinished();
			    	 }			    			    	 
			     }
				};
				countdownTimer.start();
		    }
	}
		
	public boolean isUnlocked() {
		return unlocked;
	}
	
	/**
	 * Mark application to be locked
	 */
	public void lock() {
		unlocked = false;
		MLog.debug(logTag, "locked");
	}
	
	/**
	 * Mark application to be unlocked
	 */
	public void unlock() {
		unlocked = true;
		// after unlocking, reset all
		LockscreenManager.this.remainingAttempts = LockscreenManager.DEFAULT_ATTEMPTS;
		MLog.debug(logTag, "unlocked");		
	}
	
	/**
	 * Generate proper intents that shall trigger locking of the application with pre-defined delay.
	 * While previous intent with same action exists, it is canceled first.
	 * @param context context from which alarm is set
	 */
	public synchronized void scheduleLock(Context context) {		
		cancelScheduledLock(context);
		int delay = getLockDelayMinutes();
		if (delay > 0) {
			Intent intent = new Intent(context, LockscreenManagerReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
				am.set(AlarmManager.RTC_WAKEUP, new Date().getTime() + delay * 60 * 1000, pendingIntent );
			else
				am.setExact(AlarmManager.RTC_WAKEUP, new Date().getTime() + delay * 60 * 1000, pendingIntent );
			MLog.debug(logTag, "Lock has been scheduled (" + delay + "min)");
		}
	}
		
	/**
	 * Removed previously scheduled lock action;
	 * Android finds matching intents by [action, data, type, class, categories] so we don't need exact match here
	 * @param context context from which locking intent is removed
	 */
	public synchronized void cancelScheduledLock(Context context) {
		Intent intent = new Intent(context, LockscreenManagerReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
	}
		
	public void setLockMode(LockMode lockMode) {
		if (lockMode == null) {
			MLog.warn(MLog.getTag(this), "Mode cannot be set to null");
			throw new NullPointerException();
		}
		
		this.lockMode = lockMode;
		MLog.debug(logTag, "Lock mode set to" + lockMode);
		saveState();
	}
	
	/**
	 * Get the lock mode.
	 */
	public LockMode getLockMode() {
		return lockMode;
	}
	
	public int getLockDelayMinutes() {
		return lockDelayMinutes;
	}
	
	public void setLockDelayMinutes(int lockTimeMins) {
		this.lockDelayMinutes = lockTimeMins;
		saveState();
	}

	public boolean getShowExButton() {
		return showExButton;
	}

	public void setShowExButton(boolean showExButton) {
		this.showExButton = showExButton;
		saveState();
	}

	public void setShowEnteredPattern(boolean showEnteredPattern) {
		this.showEnteredPattern = showEnteredPattern;
		saveState();
	}

	public boolean getShowEnteredPattern() {
		return showEnteredPattern;
	}

	public void setLockWhenScreenOff(boolean lockWhenScreenOff) {
		this.lockWhenScreenOff = lockWhenScreenOff;
		screenOffManager.setMonitoring(lockWhenScreenOff);
		saveState();
	}

	public boolean getLockWhenScreenOff() {
		return lockWhenScreenOff;
	}

	public boolean getQuickUnlock() {
		return quickUnlock;
	}

	public void setQuickUnlock(boolean quickUnlock) {
		this.quickUnlock = quickUnlock;
		saveState();
	}

	public boolean getPrivateNotifs() {
		return privateNotifs && getLockMode() != LockMode.NONE;
	}

	public void setPrivateNotifs(boolean privateNotifs) {
		this.privateNotifs = privateNotifs;
		saveState();
	}

	public boolean getForcedLockscreen() {
		return forcedLockscreen;
	}

	public boolean getSuppressLockscreen() {
		return suppressLockscreen;
	}

	private static String hashPassword(final String password) {
		MessageDigest md = null;
		String hash = "";
		try {
			md = MessageDigest.getInstance("SHA-256");
			String secret = "5C8uR2+$+|MJ<+gir:V-d>J|6KI.(f9!,^3U-#(o1Q8V&8tSUD(j#}jU@FBIaI";
			md.update((secret + password + secret).getBytes());
			byte[] mb = md.digest();

			hash = Base64.encodeToString(mb, Base64.NO_WRAP);

		} catch (NoSuchAlgorithmException ex) {
			MLog.error(MLog.getTag(LockscreenManager.class), "Failed to hash password", ex);
			throw new RuntimeException("Failed to hash password");
		}
		return hash;
	}

	/**
	 * Check whether a password is stored; the loaded hash is cleared afterwards
	 * @return true, if a password is stored, false otherwise
	 */
	public boolean consumePass() {

		boolean result;

		this.persister.load(this);
		result = this.passHash != null;
		this.passHash = null;

		return result;
	}

	private void saveState() {
		this.persister.save(this);
	}
}
