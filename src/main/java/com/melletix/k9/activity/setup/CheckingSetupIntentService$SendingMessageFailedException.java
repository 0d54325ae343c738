/*
 * Failure the test send raises when the root-cause text contains 550 or 553; its own catch reports
 * it as code 3.
 */
package com.melletix.k9.activity.setup;

class CheckingSetupIntentService$SendingMessageFailedException extends Exception {

    private static final long serialVersionUID = 8091798519336024254L;

    final CheckingSetupIntentService service;

    public CheckingSetupIntentService$SendingMessageFailedException(CheckingSetupIntentService service, String message) {
        super(message);
        this.service = service;
    }
}
