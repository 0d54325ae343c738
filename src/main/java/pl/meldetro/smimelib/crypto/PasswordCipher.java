package pl.meldetro.smimelib.crypto;

/**
 * The password cipher under the name the preferences store uses.
 */
public class PasswordCipher extends PasswordBasedCipher {
}
