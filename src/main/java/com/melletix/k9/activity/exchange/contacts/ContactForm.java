/*
 * Copies the values of an edit form back onto one Contact, changing it in place. save walks every
 * field in the inherited mFields list in order and dispatches on the field's mapping number. Most
 * mappings call one contact setter with the field's text. Three blocks of mappings fill the
 * business, home and other address objects, one rebuilds the category list from a multichoice, and
 * one composes the file-as string from the contact's current names. Addresses are handed back to
 * the contact only after the loop, and only those that received a non-empty value. Any mapping
 * without a case is ignored.
 */
package com.melletix.k9.activity.exchange.contacts;

import com.melletix.k9.activity.exchange.form.Form;
import com.melletix.k9.activity.exchange.form.FormField;
import com.melletix.k9.activity.exchange.form.FormFieldMultichoice;
import com.melletix.k9.activity.exchange.form.FormFieldTextCombobox;
import com.melletix.k9.mail.store.exchange.data.Address;
import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.data.Contact;

import java.util.ArrayList;
import java.util.HashSet;

public class ContactForm extends Form {
    /**
     * Contact that save edits; the constructor keeps the reference it was given, so callers see
     * every change on the very object they passed in.
     */
    Contact mContact;

    public ContactForm(Contact contact) {
        mContact = contact;
    }

    @Override
    public void save() {
        // Starts from the contact's stored addresses so a part the form does not touch keeps its
        // value; a missing address gets a fresh empty object to write into.
        Address workAddress = mContact.getBusinessAddress();
        Address homeAddress = mContact.getHomeAddress();
        Address otherAddress = mContact.getOtherAddress();
        if (workAddress == null) {
            workAddress = new Address();
        }
        if (homeAddress == null) {
            homeAddress = new Address();
        }
        if (otherAddress == null) {
            otherAddress = new Address();
        }
        // Each flag records whether any part of its address received a non-empty value; once true
        // it stays true for the rest of the loop.
        boolean workChanged = false;
        boolean homeChanged = false;
        boolean otherChanged = false;
        for (FormField field : mFields) {
            switch (field.getMapping()) {

                case 2:
                    mContact.setAssistantName(field.getStringValue());
                    break;

                case 3:
                    mContact.setAssistantPhoneNumber(field.getStringValue());
                    break;

                case 5:
                    mContact.setBusiness2PhoneNumber(field.getStringValue());
                    break;

                case 6:
                    workAddress.setCity(field.getStringValue());
                    // The ternary binds after the OR, so this is workChanged OR non-empty text: an
                    // empty city leaves it false, a later country "PL" makes it true, and no later
                    // empty part turns it back.
                    workChanged = workChanged || !field.getStringValue().isEmpty() ? true : false;
                    break;

                case 7:
                    workAddress.setCountry(field.getStringValue());
                    workChanged = workChanged || !field.getStringValue().isEmpty() ? true : false;
                    break;

                case 8:
                    workAddress.setPostalCode(field.getStringValue());
                    workChanged = workChanged || !field.getStringValue().isEmpty() ? true : false;
                    break;

                case 9:
                    workAddress.setState(field.getStringValue());
                    workChanged = workChanged || !field.getStringValue().isEmpty() ? true : false;
                    break;

                case 10:
                    workAddress.setStreet(field.getStringValue());
                    workChanged = workChanged || !field.getStringValue().isEmpty() ? true : false;
                    break;

                case 11:
                    mContact.setBusinessFaxNumber(field.getStringValue());
                    break;

                case 12:
                    mContact.setBusinessPhoneNumber(field.getStringValue());
                    break;

                case 13:
                    mContact.setCarPhoneNumber(field.getStringValue());
                    break;

                case 14:
                    // The field carrying this mapping must be a FormFieldMultichoice, or the cast
                    // throws ClassCastException.
                    FormFieldMultichoice multichoice = (FormFieldMultichoice) field;
                    HashSet<Integer> indexes = multichoice.getSelectedAnswers();
                    ArrayList<Category> items = new ArrayList<>();
                    // Each selected index is looked up in the answer list, so it must be a valid
                    // position there; the HashSet's iteration order decides the order of the new
                    // category list.
                    for (int index : indexes) {
                        items.add((Category) multichoice.getAnswers().get(index));
                    }
                    // The category list is replaced as a whole, so a selection with no answers
                    // leaves the contact with no categories.
                    mContact.getContactCategories().clear();
                    mContact.getContactCategories().addAll(items);
                    break;

                case 18:
                    mContact.setCompanyName(field.getStringValue());
                    break;

                case 19:
                    mContact.setDepartment(field.getStringValue());
                    break;

                case 20:
                    mContact.setEmail1Address(field.getStringValue());
                    break;

                case 21:
                    mContact.setEmail2Address(field.getStringValue());
                    break;

                case 22:
                    mContact.setEmail3Address(field.getStringValue());
                    break;

                case 23:
                    // The file-as text comes from the combobox's selected index, not from typed
                    // text, and is built from the names and company already on the contact at this
                    // point in the loop; name or company fields later in mFields are not reflected
                    // in it.
                    FormFieldTextCombobox fileAsField = (FormFieldTextCombobox) field;
                    int fileAsListid = fileAsField.getSelectedIndex();
                    // Missing parts become empty strings so the concatenations below never produce
                    // the text "null".
                    String firstName = mContact.getFirstName();
                    if (firstName == null) {
                        firstName = "";
                    }
                    String lastName = mContact.getLastName();
                    if (lastName == null) {
                        lastName = "";
                    }
                    String company = mContact.getCompanyName();
                    if (company == null) {
                        company = "";
                    }
                    String newFileAs;
                    // With last "Smith", first "Ann" and company "Acme": 0 gives "Smith, Ann", 1
                    // gives "Ann Smith", 2 gives "Acme", 3 gives "Smith,Ann (Acme)" and 4 gives
                    // "Acme(Smith,Ann)". An empty last name drops the comma, so 0 then gives just
                    // "Ann".
                    switch (fileAsListid) {
                        case 0:
                            newFileAs = lastName + (lastName.isEmpty() ? "" : ", ") + firstName;
                            break;
                        case 1:
                            newFileAs = firstName + " " + lastName;
                            break;
                        case 2:
                            newFileAs = company;
                            break;
                        case 3:
                            newFileAs = lastName + (lastName.isEmpty() ? "" : ",") + firstName;
                            // The company part is appended only when a company is known; without
                            // one, case 3 yields "Smith,Ann".
                            if (!company.isEmpty()) {
                                newFileAs = newFileAs + " (" + company + ")";
                            }
                            break;
                        case 4:
                            newFileAs = company + "(" + lastName + (lastName.isEmpty() ? "" : ",") + firstName + ")";
                            break;
                        // Any other index falls back to the first-then-last form, like index 1.
                        default:
                            newFileAs = firstName + " " + lastName;
                            break;
                    }
                    mContact.setFileAs(newFileAs);
                    break;

                case 24:
                    mContact.setFirstName(field.getStringValue());
                    break;

                case 25:
                    mContact.setHome2PhoneNumber(field.getStringValue());
                    break;

                case 26:
                    homeAddress.setCity(field.getStringValue());
                    homeChanged = homeChanged || !field.getStringValue().isEmpty() ? true : false;
                    break;

                case 27:
                    homeAddress.setCountry(field.getStringValue());
                    homeChanged = homeChanged || !field.getStringValue().isEmpty() ? true : false;
                    break;

                case 28:
                    homeAddress.setPostalCode(field.getStringValue());
                    homeChanged = homeChanged || !field.getStringValue().isEmpty() ? true : false;
                    break;

                case 29:
                    homeAddress.setState(field.getStringValue());
                    homeChanged = homeChanged || !field.getStringValue().isEmpty() ? true : false;
                    break;

                case 30:
                    homeAddress.setStreet(field.getStringValue());
                    homeChanged = homeChanged || !field.getStringValue().isEmpty() ? true : false;
                    break;

                case 31:
                    mContact.setHomeFaxNumber(field.getStringValue());
                    break;

                case 32:
                    mContact.setHomePhoneNumber(field.getStringValue());
                    break;

                case 33:
                    mContact.setJobTitle(field.getStringValue());
                    break;

                case 34:
                    mContact.setLastName(field.getStringValue());
                    break;

                case 35:
                    mContact.setMiddleName(field.getStringValue());
                    break;

                case 36:
                    mContact.setMobilePhoneNumber(field.getStringValue());
                    break;

                case 37:
                    mContact.setOfficeLocation(field.getStringValue());
                    break;

                case 38:
                    otherAddress.setCity(field.getStringValue());
                    otherChanged = otherChanged || !field.getStringValue().isEmpty() ? true : false;
                    break;

                case 39:
                    otherAddress.setCountry(field.getStringValue());
                    otherChanged = otherChanged || !field.getStringValue().isEmpty() ? true : false;
                    break;

                case 40:
                    otherAddress.setPostalCode(field.getStringValue());
                    otherChanged = otherChanged || !field.getStringValue().isEmpty() ? true : false;
                    break;

                case 41:
                    otherAddress.setState(field.getStringValue());
                    otherChanged = otherChanged || !field.getStringValue().isEmpty() ? true : false;
                    break;

                case 42:
                    otherAddress.setStreet(field.getStringValue());
                    otherChanged = otherChanged || !field.getStringValue().isEmpty() ? true : false;
                    break;

                case 43:
                    mContact.setPagerNumber(field.getStringValue());
                    break;
                case 44:
                    mContact.setRadioPhoneNumber(field.getStringValue());
                    break;

                case 45:
                    mContact.setSpouse(field.getStringValue());
                    break;

                case 46:
                    mContact.setSuffix(field.getStringValue());
                    break;

                case 47:
                    mContact.setTitle(field.getStringValue());
                    break;

                case 48:
                    mContact.setWebPage(field.getStringValue());
                    break;

                case 49:
                    mContact.setYomiCompanyName(field.getStringValue());
                    break;
                case 50:
                    mContact.setYomiFirstName(field.getStringValue());
                    break;
                case 51:
                    mContact.setYomiLastName(field.getStringValue());
                    break;
                case 53:
                    mContact.setAlias(field.getStringValue());
                    break;
                case 55:
                    mContact.setCustomerId(field.getStringValue());
                    break;
                case 56:
                    mContact.setGovernmentId(field.getStringValue());
                    break;
                case 57:
                    mContact.setIMAddress(field.getStringValue());
                    break;
                case 58:
                    mContact.setIMAddress2(field.getStringValue());
                    break;
                case 59:
                    mContact.setIMAddress3(field.getStringValue());
                    break;
                case 60:
                    mContact.setManagerName(field.getStringValue());
                    break;
                case 61:
                    mContact.setCompanyMainPhone(field.getStringValue());
                    break;
                case 62:
                    mContact.setAccountName(field.getStringValue());
                    break;
                case 63:
                    mContact.setNickName(field.getStringValue());
                    break;
                case 64:
                    mContact.setMMS(field.getStringValue());
                    break;
                case 65:
                    mContact.setBody(field.getStringValue());
                    break;

            }
        }
        // An address is stored only if at least one of its parts got non-empty text, so an
        // all-empty form section does not attach a blank address to a contact that had none. The
        // setters above have still written into whatever address object the contact returned
        // earlier.
        if (workChanged) {
            mContact.setBusinessAddress(workAddress);
        }
        if (homeChanged) {
            mContact.setHomeAddress(homeAddress);
        }
        if (otherChanged) {
            mContact.setOtherAddress(otherAddress);
        }
    }
}
