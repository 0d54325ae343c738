/*
 * Runnable that dismisses the account-type dialog held by its test.
 */
package com.melletix.k9.activity.setup;

class SetupActivityTest$1 implements Runnable {
	SetupActivityTest test;
	public void run() {
		test.accountTypeDialog.dismiss();
	}
}
