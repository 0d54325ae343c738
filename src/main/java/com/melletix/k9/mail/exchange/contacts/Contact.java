/*
 * Holds one contact for the Exchange contacts list: ids, display name, main email, owning account
 * UUID, and up to eight phone numbers and three extra addresses. The two has-methods report
 * whether any of those optional fields is set.
 */
package com.melletix.k9.mail.exchange.contacts;

public class Contact {
	public enum ContactType {
		/**
		 * EXCHNANGE_CONTACT is the only contact type.
		 */
		EXCHNANGE_CONTACT
	}

	private long id;
	private long folderId;
	private ContactType type;
	private String nickname, displayName, emailAddress, accountUuid, businessPhone, business2Phone, carPhone, homePhone, home2Phone, mobilePhone, radioPhone, email1Address, email2Address, email3Address, companyPhone;
	
	public Contact(long id, long folderId, String nickname, String displayName, String emailAddress, ContactType type, String accountUuid) {
		// Delegates the shared fields first, then sets the ids; a contact built with the shorter
		// constructor keeps id and folderId at 0.
		this(nickname, displayName, emailAddress, type, accountUuid);
		this.id = id;
		this.folderId = folderId;
	}
	
	public Contact(String nickname,  String displayName, String emailAddress, ContactType type, String accountUuid) {
		this.nickname = nickname;
		this.displayName = displayName;
		this.emailAddress = emailAddress;
		setType(type);
		this.accountUuid = accountUuid;
	}
	
	public long getId() {
		return id;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getNickname() {
		return nickname;
	}
	
	public String getEmailAddress() {
		return emailAddress;
	}
	
	public void setType(ContactType type) {
		this.type = type;
	}
	
	public String getAccountUuid() {
		return accountUuid;
	}
	
	public String getEmail1Address() {
		return email1Address;
	}
	
	public String getEmail2Address() {
		return email2Address;
	}
	
	public String getEmail3Address() {
		return email3Address;
	}
	
	/**
	 * Overwrites all eleven fields, so a null argument clears that field and it then counts as
	 * absent in the has-methods.
	 */
	public void setContactFields(String businessPhone, String business2Phone, String carPhone, String homePhone, String home2Phone, String mobilePhone,
				String radioPhone, String email1Address, String email2Address, String email3Address, String companyPhone) {
		this.businessPhone = businessPhone;
		this.business2Phone = business2Phone;
		this.carPhone = carPhone;
		this.homePhone = homePhone;
		this.home2Phone = home2Phone;
		this.mobilePhone = mobilePhone;
		this.radioPhone = radioPhone;
		this.email1Address = email1Address;
		this.email2Address = email2Address;
		this.email3Address = email3Address;
		this.companyPhone = companyPhone;
	}
	
	/**
	 * True when any of the eight phone fields is non-null; an empty string still counts as
	 * present.
	 */
	public boolean hasPhoneNumber() {
		return 	businessPhone != null ||
				business2Phone != null ||
				carPhone != null ||
				homePhone != null ||
				home2Phone != null ||
				mobilePhone != null ||
				radioPhone != null ||
				companyPhone != null;
	}
	
	/**
	 * Looks only at the three numbered addresses; emailAddress itself is not considered.
	 */
	public boolean hasEmailAddress() {
		return 	email1Address != null ||
				email2Address != null ||
				email3Address != null;
	}
}
