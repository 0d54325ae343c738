/*
 * Failure the test send raises when the root-cause text contains 535; as an
 * AuthenticationFailedException it falls into that catch and becomes code 3.
 */
package com.melletix.k9.activity.setup;

import com.melletix.k9.mail.AuthenticationFailedException;

class CheckingSetupIntentService$LoginFailedException extends AuthenticationFailedException {

    private static final long serialVersionUID = -8288259006844518381L;

    final CheckingSetupIntentService service;

    public CheckingSetupIntentService$LoginFailedException(CheckingSetupIntentService service, String message) {
        super(message);
        this.service = service;
    }
}
