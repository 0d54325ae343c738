package pl.meldetro.contrib.bc.asn1;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * How a message structure is read from a stream.
 */
public interface ParserCustomizer {

    /**
     * The parser for octet string contents, or null for Bouncy Castle's own.
     */
    OctetStringParser getOctetStringParser();

    /**
     * Reads the next object. Bouncy Castle's stream reader builds every object itself, so the
     * octet string parser is not consulted here.
     */
    default ASN1Primitive readObject(InputStream in) throws IOException {
        ASN1InputStream asn1In = in instanceof ASN1InputStream ? (ASN1InputStream) in : new ASN1InputStream(in);
        return asn1In.readObject();
    }
}
