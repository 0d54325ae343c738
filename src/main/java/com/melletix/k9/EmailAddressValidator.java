/*
 * Validates recipient text typed into an autocomplete field: it splits the text into RFC 822
 * tokens and checks only the first token's address against the shared email pattern, under that
 * pattern's lock. fixText replaces invalid text with an empty string.
 */
package com.melletix.k9;

import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.widget.AutoCompleteTextView;

import java.util.regex.Matcher;

import com.melletix.k9.helper.Regex;

public class EmailAddressValidator implements AutoCompleteTextView.Validator {

    @Override
    public CharSequence fixText(CharSequence invalidText) {
        return "";
    }

    @Override
    public boolean isValid(CharSequence text) {
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text);
        return tokens.length > 0 && matchesEmail(tokens[0].getAddress());
    }

    public boolean matchesEmail(CharSequence text){
		synchronized(Regex.EMAIL_ADDRESS_LOCK){
			Matcher m = Regex.EMAIL_ADDRESS_PATTERN.matcher(text);
			return m.matches();
		}
	}
}
