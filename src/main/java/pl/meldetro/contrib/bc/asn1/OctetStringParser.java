package pl.meldetro.contrib.bc.asn1;

import java.io.InputStream;

import org.bouncycastle.asn1.DEROctetString;

/**
 * Makes the octet string for contents read from a stream; hints may be null.
 */
public abstract class OctetStringParser {

    public abstract DEROctetString parse(InputStream in, ParseHints config);
}
