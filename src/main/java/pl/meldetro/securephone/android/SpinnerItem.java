package pl.meldetro.securephone.android;

/**
 * An entry of a spinner: the value it stands for and the label shown.
 */
public class SpinnerItem {
    public final Object value;
    private final String label;

    public SpinnerItem(Object value, String label) {
        this.value = value;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
