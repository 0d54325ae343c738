package pl.meldetro.securephone.lockscreen;

/**
 * Told each second of the countdown that follows too many wrong attempts, and when it ends.
 */
public interface OnTickListener {

	/**
	 * @param unlockAllowance milliseconds left until another attempt is allowed
	 */
	void onTick(long unlockAllowance);

	void onCountdownFinished();
}
