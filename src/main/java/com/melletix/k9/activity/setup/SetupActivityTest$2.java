/*
 * Runnable that puts the password cursor at the start and ticks show-password.
 */
package com.melletix.k9.activity.setup;

class SetupActivityTest$2 implements Runnable {
	SetupActivityTest test;
	public void run() {
		test.passwordField.setSelection(0);
		test.showPasswordCheckBox.setChecked(true);
	}
}
