/*
 * Checked exception that carries only a message and pins a fixed serial version UID for
 * serialization.
 */
package pl.meldetro.contrib.securemail.util;

public class FragmentRemovedFromActivityException extends Exception {

    private static final long serialVersionUID = 9150413711046030448L;

    public FragmentRemovedFromActivityException(String message)
    {
        super(message);
    }
}
