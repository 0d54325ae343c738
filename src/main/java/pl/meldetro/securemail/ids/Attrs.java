/*
 * Final class that declares no members.
 */
package pl.meldetro.securemail.ids;

public final class Attrs {
}
