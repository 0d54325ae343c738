package pl.meldetro.securephone.protect;

/**
 * A password whose bytes are those of the wrapped password, protected further by encrypt().
 */
public abstract class PasswordDecorator extends Password {

    private final Password password;

    protected PasswordDecorator(Password password) {
        super(null);
        this.password = password;
    }

    public Password getPassword() {
        return password;
    }
}
