/*
 * Parses a contacts-folder sync reply from the tag stream supplied by AbstractSyncParser into
 * Contact objects and server ids. parseCommands and parseResponses each walk one container element
 * and hand each child to a sub-parser: added entries go to addedContacts, changed ones to
 * changedContacts, and bare server ids to serverIds, while response entries copy a server uid onto
 * the matching contact in the list given to the constructor. parseContactProperties fills one
 * Contact field by field, delegating nested lists and the body to smaller loops that each stop at
 * the end of their own element. Callers read the three lists through the getters after parsing;
 * wipe clears the local contacts database.
 */
package com.melletix.k9.mail.exchange.contacts;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.EasContactsStore$EasContactsFolder;
import com.melletix.k9.mail.store.exchange.adapter.AbstractSyncParser;
import com.melletix.k9.mail.store.exchange.data.Address;
import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.data.Children;
import com.melletix.k9.mail.store.exchange.data.Contact;
import com.melletix.k9.mail.store.exchange.database.ContactsDbManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;

public class EasContactsSyncParser extends AbstractSyncParser {

	/**
	 * Contacts sent by the client; updateContactUid matches response entries against them by
	 * contact id. The three-argument constructor leaves this list empty, so no uid is assigned in
	 * that case.
	 */
	private ArrayList<Contact> contacts = new ArrayList<Contact>();

	private ArrayList<Contact> addedContacts = new ArrayList<Contact>();
	/**
	 * Server ids read from both command and response containers accumulate in this one list.
	 */
	private ArrayList<String> serverIds = new ArrayList<String>();

	private ArrayList<Contact> changedContacts = new ArrayList<Contact>();

	public EasContactsSyncParser(InputStream in, EasContactsStore$EasContactsFolder folder,
			Account account) throws IOException {
		super(in, folder, account);
	}

	public EasContactsSyncParser(InputStream in, EasContactsStore$EasContactsFolder folder,
			Account account, ArrayList<Contact> contacts) throws IOException {
		super(in, folder, account);
		// The list is stored, not copied, so uids set during parsing appear on the caller's
		// Contact objects.
		this.contacts = contacts;
	}

	@Override
	public void parseCommands() throws IOException, MessagingException {

		// nextTag returns 3 when the enclosing element ends
		while (nextTag(22) != END) {
			// Each branch consumes its whole child element; anything unrecognised is skipped so
			// the loop stays aligned on the next sibling.
			if ((currentTag == 7)) {
				parseAddedContact();
			} else if ((currentTag == 9)
					|| (currentTag == 33)) {
				// Passing the tag lets the same loop stop at the end of whichever of the two
				// elements opened it.
				parseServerIds(currentTag);
			} else if (currentTag == 8) {
				parseContact();
			} else {
				skip();
			}

		}

	}

	private void parseContact() throws IOException {

		Contact contact = new Contact();
		// Each parsed contact is tagged with the folder's server name before its fields are read.
		contact.setFolderId(this.folder.getServerName());

		while (nextTag(8) != END) {
			if (currentTag == 13) {
				contact.setUid(readString());

			} else if (currentTag == 14) {

				int status = readStatus();
				// Any status other than 1 is reported and logged, and the method returns before
				// the contact is added to changedContacts.
				if (status != 1) {
					reportStatus(status);
					MLog.error("EasContactsSyncParser","Contact change status: " + status);
					return;
				}

			} else if (currentTag == 29) {
				parseContactProperties(contact);
			} else {
				skip();
			}

		}
		// Reached only when the element ends without a failing status.
		changedContacts.add(contact);

	}

	private void parseServerIds(int tag) throws IOException {
		while (nextTag(tag) != END) {
			switch (currentTag) {
			case 13:

				String uid = readString();
				serverIds.add(uid);

				break;
			default:
				skip();
			}
		}

	}

	@Override
	public void parseResponses() throws IOException, MessagingException {

		while (nextTag(6) != END) {

			if (currentTag == 7) {
				// In responses this tag carries a client id and server uid pair rather than a full
				// contact, unlike in parseCommands.
				updateContactUid();
			} else if (currentTag == 9) {
				parseServerIds(9);
			} else if (currentTag == 8) {
				parseContact();
			} else {
				skip();
			}
		}
	}

	private void updateContactUid() throws IOException, MessagingException {

		String uid = null;
		String clientUid = null;

		while ((nextTag(7) != END)) {
			if (currentTag == 13) {

				uid = readString();

			} else if (currentTag == 14) {

				int status = readStatus();
				// A failing status ends the method before any uid is assigned.
				if (status != 1) {
					reportStatus(status);
					MLog.error("EasContactsSyncParser","Contact adding status: " + status);
					return;
				}

			} else if (currentTag == 12) {
				clientUid = readString();
			} else {
				skip();
			}
		}

		// now, handle the client/server id's
		if ((clientUid != null) && (uid != null)) {
			for (Contact contact : contacts) {

				if (contact.getContactId() == Long.parseLong(clientUid)) {
					contact.setUid(uid);
					break;
				}

			}
		}

	}

	@Override
	public void commit() throws IOException {
	}

	@Override
	public void wipe() {
		try {
			ContactsDbManager
					.clearContacts(account.getLocalContactsStore().getDatabase());
		} catch (UnavailableStorageException e) {
			e.printStackTrace();
			// Storage errors are rethrown unchecked, so a failed clear reaches the caller as a
			// RuntimeException.
			throw new RuntimeException("Local contacts could not be cleared", e);
		}

	}

	private void parseAddedContact() throws IOException {
		Contact contact = new Contact();
		contact.setFolderId(this.folder.getServerName());
		// Unlike parseContact, no status element is checked here; the contact is added once its
		// element ends.
		while (nextTag(7) != END) {
			if (currentTag == 13) {
				contact.setUid(readString());
			} else if (currentTag == 29) {
				parseContactProperties(contact);
			} else {
				skip();
			}
		}

		addedContacts.add(contact);

	}

	private void parseContactProperties(Contact contact) throws IOException {

		while (nextTag(29) != END) {
			if (currentTag == 69) {
				try {
					// A date that fails to parse is logged and the field is left unset; parsing
					// continues with the next property.
					contact.setAnniversary(EasUtils
							.parseIsoDate(readString()));
				} catch (ParseException e) {
					MLog.error("EasContactsSyncParser","Parse error during Anniversary date parsing");
					e.printStackTrace();
				}
			} else if (currentTag == 70) {
				contact.setAssistantName(readString());
			} else if (currentTag == 71) {
				contact.setAssistantPhoneNumber(readString());
			} else if (currentTag == 72) {
				try {
					contact.setBirthday(EasUtils.parseIsoDate(readString()));
				} catch (ParseException e) {
					MLog.error("EasContactsSyncParser","Parse error during Birthday date parsing");
					e.printStackTrace();
				}
			} else if (currentTag == 1098) {
				// The body arrives either as a nested element handled by parseBody or as a plain
				// string under tag 73; whichever comes later wins.
				parseBody(contact);
			} else if (currentTag == 73) {
				contact.setBody(readString());
			} else if (currentTag == 76) {
				contact.setBusiness2PhoneNumber(readString());
			} else if (currentTag == 77) {

				// Addresses are created on first use, so only address types with at least one
				// field get an object, and later fields of the same type fill the same instance.
				if(contact.getBusinessAddress() == null) {
					contact.setBusinessAddress(new Address());
				}
				contact.getBusinessAddress().setCity(readString());

			} else if (currentTag == 78) {
				if(contact.getBusinessAddress() == null) {
					contact.setBusinessAddress(new Address());
				}
				contact.getBusinessAddress().setCountry(readString());
			} else if (currentTag == 79) {
				if(contact.getBusinessAddress() == null) {
					contact.setBusinessAddress(new Address());
				}
				contact.getBusinessAddress().setPostalCode(readString());
			} else if (currentTag == 80) {
				if(contact.getBusinessAddress() == null) {
					contact.setBusinessAddress(new Address());
				}
				contact.getBusinessAddress().setState(readString());
			} else if (currentTag == 81) {
				if(contact.getBusinessAddress() == null) {
					contact.setBusinessAddress(new Address());
				}
				contact.getBusinessAddress().setStreet(readString());
			} else if (currentTag == 82) {
				contact.setBusinessFaxNumber(readString());
			} else if (currentTag == 83) {
				contact.setBusinessPhoneNumber(readString());
			} else if (currentTag == 84) {
				contact.setCarPhoneNumber(readString());
			} else if (currentTag == 85) {
				// Categories and children are appended to the contact's existing lists, so
				// repeated elements accumulate.
				parseCategories(contact);
			} else if (currentTag == 87) {
				parseChildren(contact);
			} else if (currentTag == 89) {
				contact.setCompanyName(readString());
			} else if (currentTag == 90) {
				contact.setDepartment(readString());
			} else if (currentTag == 91) {
				contact.setEmail1Address(readString());
			} else if (currentTag == 92) {
				contact.setEmail2Address(readString());
			} else if (currentTag == 93) {
				contact.setEmail3Address(readString());
			} else if (currentTag == 94) {
				contact.setFileAs(readString());
			} else if (currentTag == 95) {
				contact.setFirstName(readString());
			} else if (currentTag == 96) {
				contact.setHome2PhoneNumber(readString());
			} else if (currentTag == 97) {
				if(contact.getHomeAddress() == null) {
					contact.setHomeAddress(new Address());
				}
				contact.getHomeAddress().setCity(readString());
			} else if (currentTag == 98) {
				if(contact.getHomeAddress() == null) {
					contact.setHomeAddress(new Address());
				}
				contact.getHomeAddress().setCountry(readString());
			} else if (currentTag == 99) {
				if(contact.getHomeAddress() == null) {
					contact.setHomeAddress(new Address());
				}
				contact.getHomeAddress().setPostalCode(readString());
			} else if (currentTag == 100) {
				if(contact.getHomeAddress() == null) {
					contact.setHomeAddress(new Address());
				}
				contact.getHomeAddress().setState(readString());
			} else if (currentTag == 101) {
				if(contact.getHomeAddress() == null) {
					contact.setHomeAddress(new Address());
				}
				contact.getHomeAddress().setStreet(readString());
			} else if (currentTag == 102) {
				contact.setHomeFaxNumber(readString());
			} else if (currentTag == 103) {
				contact.setHomePhoneNumber(readString());
			} else if (currentTag == 104) {
				contact.setJobTitle(readString());
			} else if (currentTag == 105) {
				contact.setLastName(readString());
			} else if (currentTag == 106) {
				contact.setMiddleName(readString());
			} else if (currentTag == 107) {
				contact.setMobilePhoneNumber(readString());
			} else if (currentTag == 108) {
				contact.setOfficeLocation(readString());
			} else if (currentTag == 109) {
				if(contact.getOtherAddress() == null) {
					contact.setOtherAddress(new Address());
				}
				contact.getOtherAddress().setCity(readString());
			} else if (currentTag == 110) {
				if(contact.getOtherAddress() == null) {
					contact.setOtherAddress(new Address());
				}
				contact.getOtherAddress().setCountry(readString());
			} else if (currentTag == 111) {
				if(contact.getOtherAddress() == null) {
					contact.setOtherAddress(new Address());
				}
				contact.getOtherAddress().setPostalCode(readString());
			} else if (currentTag == 112) {
				if(contact.getOtherAddress() == null) {
					contact.setOtherAddress(new Address());
				}
				contact.getOtherAddress().setState(readString());
			} else if (currentTag == 113) {
				if(contact.getOtherAddress() == null) {
					contact.setOtherAddress(new Address());
				}
				contact.getOtherAddress().setStreet(readString());
			} else if (currentTag == 114) {
				contact.setPagerNumber(readString());
			} else if (currentTag == 115) {
				contact.setRadioPhoneNumber(readString());
			} else if (currentTag == 116) {
				contact.setSpouse(readString());
			} else if (currentTag == 117) {
				contact.setSuffix(readString());
			} else if (currentTag == 118) {
				contact.setTitle(readString());
			} else if (currentTag == 119) {
				contact.setWebPage(readString());
			} else if (currentTag == 120) {
				contact.setYomiCompanyName(readString());
			} else if (currentTag == 121) {
				contact.setYomiFirstName(readString());
			} else if (currentTag == 122) {
				contact.setYomiLastName(readString());
			} else if (currentTag == 124) {
				contact.setPicture(readString());
			} else {
				// Unknown properties are skipped so the loop reaches the end of the properties
				// element.
				skip();
			}

		}

	}

	private void parseChildren(Contact contact) throws IOException {
		while (nextTag(87) != END) {
			if (currentTag == 88) {
				Children c = new Children();
				c.setChild(readString());
				contact.getContactChildren().add(c);
			} else {
				skip();
			}
		}

	}

	/**
	 * Parse the body tag
	 *
	 * @throws IOException
	 */
	protected void parseBody(Contact contact) throws IOException {
		// Defaults to empty, so a body element without tag 1099 still sets the body to "" and
		// replaces any earlier value.
		String body = "";
		while (nextTag(1098) != END) {
			switch (currentTag) {
			case 1094:
				// The value is discarded; reading it only advances the stream past the element.
				readString();
				break;
			case 1100:
				readStatus();
				break;
			case 1101:
				String truncated = readString();
				// The truncation flag is only logged; the body is stored as received either way.
				MLog.debug(MLog.getTag(this),"is truncated: " + truncated);
				break;
			case 1099:
				body = readString();
				break;
			default:
				skip();
				break;
			}
		}
		contact.setBody(body);
	}

	private void parseCategories(Contact contact) throws IOException {
		while (nextTag(85) != END) {
			if (currentTag == 86) {
				Category c = new Category();
				c.setName(readString());
				contact.getContactCategories().add(c);
			} else {
				skip();
			}
		}

	}

	/**
	 * Returns the parser's own list, not a copy; it fills as the parse methods run.
	 */
	public ArrayList<Contact> getAddedContacts() {
		return addedContacts;
	}

	public ArrayList<String> getServerIds() {
		return serverIds;
	}

	public ArrayList<Contact> getChangedContacts() {
		return changedContacts;
	}
	
}
