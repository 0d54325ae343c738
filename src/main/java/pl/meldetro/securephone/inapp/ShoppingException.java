package pl.meldetro.securephone.inapp;

/**
 * A purchase that could not be handled, with the activation result telling why.
 */
public class ShoppingException extends Exception {

    public final ActivationResult result;

    public ShoppingException(ActivationResult result) {
        super(result.name());
        this.result = result;
    }
}
