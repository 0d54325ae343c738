package pl.meldetro.contrib.bc.selector;

import org.bouncycastle.util.Selector;

/**
 * A certificate selector that also tells what it looks for.
 */
public abstract class CertSelector implements Selector {

    public abstract Object getCriteria();

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
