/*
 * Declares a public class with no members.
 */
package pl.meldetro.securephone.remote.client;

public class ClientUtils {
}
