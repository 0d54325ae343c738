package com.melletix.k9.mail.store.exchange.adapter;

/**
 * The server refuses the device because the user has too many devices set up (status 177).
 */
public class EasTooManyDevicesException extends Parser.EasParserException {
    public EasTooManyDevicesException(String reason) {
        super(reason);
    }
}
