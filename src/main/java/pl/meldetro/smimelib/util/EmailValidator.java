package pl.meldetro.smimelib.util;

import org.bouncycastle.util.Strings;

public class EmailValidator {
    public static boolean isValidEmail(String email) {

        if (email == null) {
            return false;
        }
        email = Strings.toLowerCase(email);

        if (email.indexOf(' ') != -1) {
            return false;
        }
        int lastAt = email.indexOf("@");

        // Not Found
        if (lastAt == -1) {
            return false;
        }

        String domain;
        int length = email.length();

        //at is not the first character, and there's at least 5 chars after @
        if (lastAt > 0 && lastAt <= length - 6) {
            // everything after at sign
            domain = email.substring(lastAt + 1, length);

            length = domain.length();

            // Oblig check 1: No occurances of '..' in domain
            if ( domain.indexOf("..") >= 0 ) {
                return false;
            }

            //Check the position of the last period in the domain
            int i = domain.lastIndexOf('.');

            // there must be a period that is not the first character
            // and is followed by at least two characters
            if ( i <= 0 || i > length - 3 ) {
                return false;
            }

            //Passed all basic tests, let it through
            return true;
        }

        //Failed all tests above
        return false;
    }
}
