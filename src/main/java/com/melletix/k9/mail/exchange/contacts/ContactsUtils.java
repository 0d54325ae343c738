/*
 * Flattens a Contact's email and phone fields into lists and into ID/ELEMENT maps, and converts
 * between RFC 822 address strings and a "name (address) " display form. getEmailElements and
 * getPhoneElements build on getEmailAddresses and getPhoneNumbers, which keep only non-null fields
 * in a fixed order. extractParenthesized pulls the address back out of the form that
 * formatNameAddress produces.
 */
package com.melletix.k9.mail.exchange.contacts;

import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.melletix.k9.mail.store.exchange.data.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactsUtils {
	
	/**
	 * Order is Email1, Email2, Email3; an empty string counts as set because only null is filtered
	 * out.
	 */
	public static List<String> getEmailAddresses(Contact contact) {
		ArrayList<String> emails = new ArrayList<String>();
		if(isNotNull(contact.getEmail1Address())) {
			emails.add(contact.getEmail1Address());
		}
		
		if(isNotNull(contact.getEmail2Address())) {
			emails.add(contact.getEmail2Address());
		}
		
		if(isNotNull(contact.getEmail3Address())) {
			emails.add(contact.getEmail3Address());
		}
		
		return emails;
	}
	
	public static List<HashMap<String,String>> getEmailElements(Contact contact) {
		List<String> emails = getEmailAddresses(contact);
		List<HashMap<String,String>> result = new ArrayList<HashMap<String,String>>(emails.size());
		
		for(int i = 0;i<emails.size();i++) {
			HashMap<String,String> m = new HashMap<String,String>();
			// ID is the position in the filtered list, not the slot number: with only Email2 and
			// Email3 set, the IDs are "0" and "1".
			m.put("ID", String.valueOf(i));
			// ELEMENT is null when formatNameAddress finds no token in the address.
			m.put("ELEMENT", formatNameAddress(emails.get(i)));
			result.add(m);
		}
		
		return result;
	}
	
	/**
	 * Get the telephone numbers that are set on a contact
	 *  
	 * @param contact The contact
	 * @return a list of the set numbers
	 */
	public static List<String> getPhoneNumbers(Contact contact) {
		// Collects six fields in the order business, business 2, home, home 2, mobile, assistant;
		// car, pager, radio and fax numbers are not included.
		ArrayList<String> phones = new ArrayList<String>();
		if(isNotNull(contact.getBusinessPhoneNumber())) {
			phones.add(contact.getBusinessPhoneNumber());
		}
		
		if(isNotNull(contact.getBusiness2PhoneNumber())) {
			phones.add(contact.getBusiness2PhoneNumber());
		}
		
		if(isNotNull(contact.getHomePhoneNumber())) {
			phones.add(contact.getHomePhoneNumber());
		}
		
		if(isNotNull(contact.getHome2PhoneNumber())) {
			phones.add(contact.getHome2PhoneNumber());
		}
		
		if(isNotNull(contact.getMobilePhoneNumber())) {
			phones.add(contact.getMobilePhoneNumber());
		}
		
		if(isNotNull(contact.getAssistantPhoneNumber())) {
			phones.add(contact.getAssistantPhoneNumber());
		}
		
		return phones;
	}
	
	public static List<HashMap<String,String>> getPhoneElements(Contact contact) {
		List<String> phones = getPhoneNumbers(contact);
		List<HashMap<String,String>> result = new ArrayList<HashMap<String,String>>(phones.size());
		
		for(int i = 0;i<phones.size();i++) {
			HashMap<String,String> m = new HashMap<String,String>();
			// As with emails, ID is the index among the set numbers, so it shifts when an earlier
			// field is null.
			m.put("ID", String.valueOf(i));
			m.put("ELEMENT", phones.get(i));
			result.add(m);
		}
		
		return result;
	}
	
	public static boolean isNotNull(Object o) {
		return o != null;		
	}
	
	/**
	 * Format an email address into a "name (address) " string, or null if no address could be parsed
	 */
	public static String formatNameAddress(String s) {
		
		String result = null;
		Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(s);
		if (tokens.length > 0) {
			Rfc822Token token = tokens[0];
			String email = token.getAddress();
			String name = token.getName();
			
			if (name == null) {
				name = "";
			}
			if (email == null) {
				email = "";
			}
			
			result = name.trim() + " (" + email.trim() + ") ";
		}
		
		return result;
		
	}
	
	/**
	 * Extract content between parentheses
	 * @param string String to extract content from
	 * @return String with content between parentheses
	 */
	public static String extractParenthesized(String string) {
		
		String result = null;
		
	    final Pattern pattern = Pattern.compile("\\((.+)\\)");
	    final Matcher matcher = pattern.matcher(string);
	
	    if (matcher.find()) {
	        result = matcher.group(1);
	    }
		return result;
		
	}
	

}
