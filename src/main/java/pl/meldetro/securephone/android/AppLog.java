package pl.meldetro.securephone.android;

/**
 * The log of the application side: the same log as {@link MLog}, under the name its callers use.
 */
public class AppLog extends MLog {
}
