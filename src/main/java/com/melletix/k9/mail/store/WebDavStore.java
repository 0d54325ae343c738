package com.melletix.k9.mail.store;

import com.melletix.k9.mail.MessageStore;

/**
 * The kind of store of WebDAV (Exchange web access) accounts. The program only tells these
 * accounts apart by this type and sets none up, so no store of this kind is made: an account with
 * a webdav store URI gets "Unable to locate an applicable Store" from MessageStore.
 */
public abstract class WebDavStore extends MessageStore {
}
