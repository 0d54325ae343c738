package pl.meldetro.contrib.bc.asn1;

/**
 * Reading settings for one message, with the octet string parser chosen for it.
 */
public class ParserContext implements ParserCustomizer {
    private final OctetStringParser octetStringParser;

    public ParserContext(OctetStringParser octetStringParser) {
        this.octetStringParser = octetStringParser;
    }

    public OctetStringParser getOctetStringParser() {
        return octetStringParser;
    }
}
