/*
 * Animation resource IDs. All but one are fixed int literals; msm_progress_wheel is taken from the
 * generated R class instead.
 */
package pl.meldetro.securemail.ids;

import pl.meldetro.securemail.R;

public final class Animations {

	public static final int dialog_enter = 2130968580;
	public static final int dialog_exit = 2130968581;
	public static final int fade_in = 2130968583;
	public static final int fade_out = 2130968584;
	public static final int grow_fade_in = 2130968587;
	public static final int grow_fade_in_center = 2130968588;
	public static final int grow_fade_in_from_bottom = 2130968589;
	/**
	 * This is the only entry read from R.anim, so its value follows that class when the app is
	 * built.
	 */
	public static final int msm_progress_wheel = R.anim.msm_progress_wheel;
	public static final int sb_spinner = 2130968600;
	public static final int shrink_fade_out = 2130968601;
	public static final int shrink_fade_out_center = 2130968602;
	public static final int shrink_fade_out_from_bottom = 2130968603;
}
