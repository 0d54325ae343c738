/*
 * Builds a Bundle from an Autodiscover XML response as SAX delivers it. characters gathers text,
 * and each end tag stores the text gathered since the previous end tag under a key named after the
 * element, then clears the buffer. A Redirect value is held apart for getRedirectUrl, and
 * endDocument adds AuthResult true once the whole document has parsed.
 */
package com.melletix.k9.mail.exchange.autodiscover;

import android.os.Bundle;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AutodiscoverResponseXMLParserHandler extends DefaultHandler {

    private Bundle result = new Bundle();

    // text content of the current element
    private StringBuffer textBuffer= new StringBuffer();

    private String m_redirect;

    // type of the server entry currently being parsed
    private String m_serverType;

    public AutodiscoverResponseXMLParserHandler()
    {
    }

    @Override
    public void characters(char ch[], int start, int length)
            throws SAXException
    {
        super.characters(ch, start, length);
        textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String nameSpace, String localName, String qname)	throws SAXException{
        if(qname.equals("Url")){
            // The first Url is kept; a later Url replaces it only if the last Type that ended
            // before it was "MobileSync", so Type must precede Url inside a server entry.
            if (!result.containsKey("Url") || "MobileSync".equals(m_serverType)) {
                result.putString("Url", textBuffer.toString().trim());
            }
        } else if (qname.equals("Type")){
            m_serverType = textBuffer.toString().trim();
        } else if (qname.equals("Name")){
            result.putString("Name", textBuffer.toString().trim());
        } else if (qname.equals("DisplayName")){
            result.putString("DisplayName", textBuffer.toString().trim());
        } else if (qname.equals("EMailAddress")){
            result.putString("EMailAddress", textBuffer.toString().trim());
        } else if (qname.equals("Error")){
            result.putString("Error", textBuffer.toString().trim());
        } else if (qname.equals("Redirect")){
            m_redirect = textBuffer.toString().trim();
        }
        // Clearing at each end tag means a parent element only sees whitespace after its last
        // child, so only leaf elements give usable values.
        textBuffer.setLength(0);

    }

    @Override
    public void endDocument() throws SAXException {
        // Set only at the end of a full parse, so a parse that throws leaves no AuthResult in the
        // Bundle.
        result.putBoolean("AuthResult",true);
        super.endDocument();
    }

    public Bundle getResult() {
        return result;
    }

    public String getRedirectUrl() {
        return m_redirect;
    }
}
