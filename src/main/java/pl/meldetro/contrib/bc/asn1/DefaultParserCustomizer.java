package pl.meldetro.contrib.bc.asn1;

/**
 * Reads everything with Bouncy Castle's own parsers.
 */
public class DefaultParserCustomizer implements ParserCustomizer {

    public OctetStringParser getOctetStringParser() {
        return null;
    }
}
