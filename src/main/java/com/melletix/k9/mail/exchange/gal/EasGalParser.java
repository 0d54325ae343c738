/*
 * Reads a response stream into a list of contacts and a result count through the base parser's
 * nextTag, getValue and skipTag calls. Each method walks one element by tag number until that
 * element ends. It hands known children to the next level down and skips the rest.
 */
package com.melletix.k9.mail.exchange.gal;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.exchange.EasException;
import com.melletix.k9.mail.store.exchange.adapter.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class EasGalParser extends Parser{
                             
  private List<GalContact> contacts;
  private int resultCount = 0;
  
  
  public EasGalParser(InputStream s) throws IOException {
    super(s);
    contacts = new ArrayList<GalContact>();
  }
  
  public List<GalContact> getContacts() {
    return contacts;
  }

  
  @Override
  public boolean parse() throws IOException, EasException, MessagingException {
    // A stream whose first tag is not the expected root is rejected with an IOException.
    if (nextTag(0) != 965) {
      throw new IOException();
    }
    // 3 marks the end of the current element
    while (nextTag(0) != END) {
        if (tag == 973) {
          parseStore();
        } else skipTag();
    }
    // Parsing succeeds when a positive result count was read or any contact was parsed.
    if (resultCount > 0 || contacts.size() > 0) return true;
    return false;
  }

  private void parseStore() throws IOException {
    while (nextTag(973) != END) {
      if (tag == 967) {
        parseResult();
      } else skipTag();
    }
  }
  
  private void parseResult() throws IOException {
    while (nextTag(967) != END) {
      if (tag == 974) {
        parseProperties();
      } else if (tag == 971) {
        getValue();
      } else if (tag == 976) {
        resultCount = getValueInt();
      } else skipTag();
    }
  }

   private void parseProperties() throws IOException {
     while (nextTag(974) != END) {
       if (tag == 975) {
         parseContact();
       } else skipTag();
     }
  }
   private void parseContact() throws IOException {
     GalContact contact = new GalContact();
     while (nextTag(975) != END) {
       switch (tag) {
         case 1029 : contact.setName(getValue()); break;
         // Values of these tags are read and discarded; only the name and email tags fill the
         // contact.
         case 1030 : getValue(); break;
         case 1031 : getValue(); break;
         case 1032 : getValue(); break;
         case 1033 : getValue(); break;
         case 1034 : getValue(); break;
         case 1035 : getValue(); break;
         case 1036 : getValue(); break;
         case 1037 : getValue(); break;
         case 1038 : getValue(); break;
         case 1039 : contact.setEmail(getValue()); break;
         default: skipTag();
       }
       
     }
     // A contact is added even if it had no name or email, leaving those fields null.
     contacts.add(contact);
   }

}
