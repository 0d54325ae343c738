/*
 * Holds one Exchange contact as plain fields and turns it into WBXML for a sync request. Values
 * arrive only through the setters, and serializeToWBXML then walks them in a fixed order: the
 * body, the two dates, the business, home and other addresses through serializeAddress, the string
 * properties, and last the category and children lists. The method writes only child elements, so
 * the caller must already have opened the enclosing element and must close it afterwards. The two
 * lists stay null until a getter creates them or a setter stores one, and the serializer writes
 * nothing for either null or empty.
 */
package com.melletix.k9.mail.store.exchange.data;

import com.melletix.k9.mail.IItem;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.store.exchange.adapter.Serializer;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Exchange contact. The id is -1 until the contact is stored. Each property has the name of its
 * Contact table column and its WBXML element.
 */
public class Contact implements IItem, Serializable {

    /**
     * Stays -1 until setContactId stores a row id; nothing else in this class changes it.
     */
    private long mContactId = -1;
    private String mUid;
    private String mFolderId;
    /**
     * A null body is still sent by serializeToWBXML, as an empty string.
     */
    private String mBody;
    /**
     * Null until getContactCategories or setContactCategories runs; the serializer skips the
     * category element both when this is null and when it is empty.
     */
    private List<Category> mContactCategories;
    /**
     * Same lazy rule as the categories; each entry contributes its getChild text when serialized.
     */
    private List<Children> mContactChildren;
    private String mAlias;
    private String mAssistantName;
    private String mAssistantPhoneNumber;
    private String mBusiness2PhoneNumber;
    private String mBusinessFaxNumber;
    private String mBusinessPhoneNumber;
    private String mCarPhoneNumber;
    private String mCompanyName;
    private String mDepartment;
    private String mEmail1Address;
    private String mEmail2Address;
    private String mEmail3Address;
    private String mFileAs;
    private String mFirstName;
    private String mHome2PhoneNumber;
    private String mHomeFaxNumber;
    private String mHomePhoneNumber;
    private String mJobTitle;
    private String mLastName;
    private String mMiddleName;
    private String mMobilePhoneNumber;
    private String mOfficeLocation;
    private String mPagerNumber;
    private String mRadioPhoneNumber;
    private String mSpouse;
    private String mSuffix;
    private String mTitle;
    private String mWebPage;
    private String mYomiCompanyName;
    private String mYomiFirstName;
    private String mYomiLastName;
    private String mPicture;
    private String mCustomerId;
    private String mGovernmentId;
    private String mIMAddress;
    private String mIMAddress2;
    private String mIMAddress3;
    private String mManagerName;
    private String mCompanyMainPhone;
    private String mAccountName;
    private String mNickName;
    private String mMMS;
    /**
     * Both dates are sent through EasUtils.formatDate and left out when null.
     */
    private Date mAnniversary;
    private Date mBirthday;
    /**
     * Each address is split by serializeAddress into five consecutive tags; a null address sends
     * nothing.
     */
    private Address mBusinessAddress;
    private Address mHomeAddress;
    private Address mOtherAddress;

    public long getContactId() {
        return mContactId;
    }

    public void setContactId(long contactId) {
        mContactId = contactId;
    }

    @Override
    public String getUid() {
        return mUid;
    }

    @Override
    public void setUid(String uid) {
        mUid = uid;
    }

    public String getFolderId() {
        return mFolderId;
    }

    public void setFolderId(String folderId) {
        mFolderId = folderId;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    /**
     * Created on first use; the stored list itself is returned.
     */
    public List<Category> getContactCategories() {
        // A null stored by setContactCategories is replaced here as well, so this getter never
        // returns null.
        if (mContactCategories == null) {
            mContactCategories = new ArrayList<Category>();
        }
        return mContactCategories;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show in the contact and in
     * what serializeToWBXML writes.
     */
    public void setContactCategories(List<Category> contactCategories) {
        mContactCategories = contactCategories;
    }

    /**
     * Created on first use; the stored list itself is returned.
     */
    public List<Children> getContactChildren() {
        // As with categories, a null stored by the setter is replaced, so this getter never
        // returns null.
        if (mContactChildren == null) {
            mContactChildren = new ArrayList<Children>();
        }
        return mContactChildren;
    }

    public void setContactChildren(List<Children> contactChildren) {
        mContactChildren = contactChildren;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String value) {
        mAlias = value;
    }

    public String getAssistantName() {
        return mAssistantName;
    }

    public void setAssistantName(String value) {
        mAssistantName = value;
    }

    public String getAssistantPhoneNumber() {
        return mAssistantPhoneNumber;
    }

    public void setAssistantPhoneNumber(String value) {
        mAssistantPhoneNumber = value;
    }

    public String getBusiness2PhoneNumber() {
        return mBusiness2PhoneNumber;
    }

    public void setBusiness2PhoneNumber(String value) {
        mBusiness2PhoneNumber = value;
    }

    public String getBusinessFaxNumber() {
        return mBusinessFaxNumber;
    }

    public void setBusinessFaxNumber(String value) {
        mBusinessFaxNumber = value;
    }

    public String getBusinessPhoneNumber() {
        return mBusinessPhoneNumber;
    }

    public void setBusinessPhoneNumber(String value) {
        mBusinessPhoneNumber = value;
    }

    public String getCarPhoneNumber() {
        return mCarPhoneNumber;
    }

    public void setCarPhoneNumber(String value) {
        mCarPhoneNumber = value;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String value) {
        mCompanyName = value;
    }

    public String getDepartment() {
        return mDepartment;
    }

    public void setDepartment(String value) {
        mDepartment = value;
    }

    public String getEmail1Address() {
        return mEmail1Address;
    }

    public void setEmail1Address(String value) {
        mEmail1Address = value;
    }

    public String getEmail2Address() {
        return mEmail2Address;
    }

    public void setEmail2Address(String value) {
        mEmail2Address = value;
    }

    public String getEmail3Address() {
        return mEmail3Address;
    }

    public void setEmail3Address(String value) {
        mEmail3Address = value;
    }

    public String getFileAs() {
        return mFileAs;
    }

    public void setFileAs(String value) {
        mFileAs = value;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String value) {
        mFirstName = value;
    }

    public String getHome2PhoneNumber() {
        return mHome2PhoneNumber;
    }

    public void setHome2PhoneNumber(String value) {
        mHome2PhoneNumber = value;
    }

    public String getHomeFaxNumber() {
        return mHomeFaxNumber;
    }

    public void setHomeFaxNumber(String value) {
        mHomeFaxNumber = value;
    }

    public String getHomePhoneNumber() {
        return mHomePhoneNumber;
    }

    public void setHomePhoneNumber(String value) {
        mHomePhoneNumber = value;
    }

    public String getJobTitle() {
        return mJobTitle;
    }

    public void setJobTitle(String value) {
        mJobTitle = value;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String value) {
        mLastName = value;
    }

    public String getMiddleName() {
        return mMiddleName;
    }

    public void setMiddleName(String value) {
        mMiddleName = value;
    }

    public String getMobilePhoneNumber() {
        return mMobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String value) {
        mMobilePhoneNumber = value;
    }

    public String getOfficeLocation() {
        return mOfficeLocation;
    }

    public void setOfficeLocation(String value) {
        mOfficeLocation = value;
    }

    public String getPagerNumber() {
        return mPagerNumber;
    }

    public void setPagerNumber(String value) {
        mPagerNumber = value;
    }

    public String getRadioPhoneNumber() {
        return mRadioPhoneNumber;
    }

    public void setRadioPhoneNumber(String value) {
        mRadioPhoneNumber = value;
    }

    public String getSpouse() {
        return mSpouse;
    }

    public void setSpouse(String value) {
        mSpouse = value;
    }

    public String getSuffix() {
        return mSuffix;
    }

    public void setSuffix(String value) {
        mSuffix = value;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String value) {
        mTitle = value;
    }

    public String getWebPage() {
        return mWebPage;
    }

    public void setWebPage(String value) {
        mWebPage = value;
    }

    public String getYomiCompanyName() {
        return mYomiCompanyName;
    }

    public void setYomiCompanyName(String value) {
        mYomiCompanyName = value;
    }

    public String getYomiFirstName() {
        return mYomiFirstName;
    }

    public void setYomiFirstName(String value) {
        mYomiFirstName = value;
    }

    public String getYomiLastName() {
        return mYomiLastName;
    }

    public void setYomiLastName(String value) {
        mYomiLastName = value;
    }

    public String getPicture() {
        return mPicture;
    }

    public void setPicture(String value) {
        mPicture = value;
    }

    public String getCustomerId() {
        return mCustomerId;
    }

    public void setCustomerId(String value) {
        mCustomerId = value;
    }

    public String getGovernmentId() {
        return mGovernmentId;
    }

    public void setGovernmentId(String value) {
        mGovernmentId = value;
    }

    public String getIMAddress() {
        return mIMAddress;
    }

    public void setIMAddress(String value) {
        mIMAddress = value;
    }

    public String getIMAddress2() {
        return mIMAddress2;
    }

    public void setIMAddress2(String value) {
        mIMAddress2 = value;
    }

    public String getIMAddress3() {
        return mIMAddress3;
    }

    public void setIMAddress3(String value) {
        mIMAddress3 = value;
    }

    public String getManagerName() {
        return mManagerName;
    }

    public void setManagerName(String value) {
        mManagerName = value;
    }

    public String getCompanyMainPhone() {
        return mCompanyMainPhone;
    }

    public void setCompanyMainPhone(String value) {
        mCompanyMainPhone = value;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String value) {
        mAccountName = value;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String value) {
        mNickName = value;
    }

    public String getMMS() {
        return mMMS;
    }

    public void setMMS(String value) {
        mMMS = value;
    }

    public Date getAnniversary() {
        return mAnniversary;
    }

    public void setAnniversary(Date value) {
        mAnniversary = value;
    }

    public Date getBirthday() {
        return mBirthday;
    }

    public void setBirthday(Date value) {
        mBirthday = value;
    }

    public Address getBusinessAddress() {
        return mBusinessAddress;
    }

    public void setBusinessAddress(Address value) {
        mBusinessAddress = value;
    }

    public Address getHomeAddress() {
        return mHomeAddress;
    }

    public void setHomeAddress(Address value) {
        mHomeAddress = value;
    }

    public Address getOtherAddress() {
        return mOtherAddress;
    }

    public void setOtherAddress(Address value) {
        mOtherAddress = value;
    }

    /**
     * True when at least one of the three address fields has text. An empty string counts as no
     * address here, while serializeToWBXML checks only for null. For example, Email1 set to ""
     * with the others null gives false here, yet serialization still sends tag 91 with empty data.
     */
    public boolean hasAnyEmailAddress() {
        return !isEmpty(mEmail1Address) || !isEmpty(mEmail2Address) || !isEmpty(mEmail3Address);
    }

    /**
     * Null and zero length both count as empty; a string of spaces does not.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Writes the contact's ApplicationData children; unset properties are left out. From protocol
     * 12.0 the body goes in an AirSyncBase body element with type "1", before that as the contacts
     * body (73). The body is always written, empty when unset.
     */
    public void serializeToWBXML(Serializer serializer, double protocolVersion) throws IOException {
        // Null becomes "" so that a body element is always present.
        String body = mBody != null ? mBody : "";
        // Any version of 12.0 or higher takes the wrapped form, so 12.1 and 14.0 use it, while 2.5
        // falls back to the single body tag 73.
        if (protocolVersion >= 12.0d) {
            // Opens the wrapper, writes the type and the text as two child elements, then closes
            // it. start and data return the serializer, which lets the calls chain, and end must
            // come last to balance the start.
            serializer.start(1098).data(1094, "1").data(1099, body).end();
        } else {
            serializer.data(73, body);
        }
        // Dates go out through EasUtils.formatDate; a null date writes no element.
        if (mAnniversary != null) {
            serializer.data(69, EasUtils.formatDate(mAnniversary));
        }
        if (mBirthday != null) {
            serializer.data(72, EasUtils.formatDate(mBirthday));
        }
        // Each address starts at its own first tag: business 77, home 97, other 109. With five
        // fields each, these cover 77 to 81, 97 to 101 and 109 to 113, which end just below the
        // next tags used here (82, 102 and 114).
        serializeAddress(serializer, mBusinessAddress, 77);
        serializeAddress(serializer, mHomeAddress, 97);
        serializeAddress(serializer, mOtherAddress, 109);
        // From here on, each string property is written only when non-null. An empty string still
        // produces an element with empty data, which is not the same as leaving the field null.
        if (mAssistantName != null) {
            serializer.data(70, mAssistantName);
        }
        if (mAssistantPhoneNumber != null) {
            serializer.data(71, mAssistantPhoneNumber);
        }
        if (mBusiness2PhoneNumber != null) {
            serializer.data(76, mBusiness2PhoneNumber);
        }
        if (mBusinessFaxNumber != null) {
            serializer.data(82, mBusinessFaxNumber);
        }
        if (mBusinessPhoneNumber != null) {
            serializer.data(83, mBusinessPhoneNumber);
        }
        if (mCarPhoneNumber != null) {
            serializer.data(84, mCarPhoneNumber);
        }
        if (mCompanyName != null) {
            serializer.data(89, mCompanyName);
        }
        if (mDepartment != null) {
            serializer.data(90, mDepartment);
        }
        if (mEmail1Address != null) {
            serializer.data(91, mEmail1Address);
        }
        if (mEmail2Address != null) {
            serializer.data(92, mEmail2Address);
        }
        if (mEmail3Address != null) {
            serializer.data(93, mEmail3Address);
        }
        if (mFileAs != null) {
            serializer.data(94, mFileAs);
        }
        if (mFirstName != null) {
            serializer.data(95, mFirstName);
        }
        if (mHome2PhoneNumber != null) {
            serializer.data(96, mHome2PhoneNumber);
        }
        if (mHomeFaxNumber != null) {
            serializer.data(102, mHomeFaxNumber);
        }
        if (mHomePhoneNumber != null) {
            serializer.data(103, mHomePhoneNumber);
        }
        if (mJobTitle != null) {
            serializer.data(104, mJobTitle);
        }
        if (mLastName != null) {
            serializer.data(105, mLastName);
        }
        if (mMiddleName != null) {
            serializer.data(106, mMiddleName);
        }
        if (mMobilePhoneNumber != null) {
            serializer.data(107, mMobilePhoneNumber);
        }
        if (mOfficeLocation != null) {
            serializer.data(108, mOfficeLocation);
        }
        if (mPagerNumber != null) {
            serializer.data(114, mPagerNumber);
        }
        if (mRadioPhoneNumber != null) {
            serializer.data(115, mRadioPhoneNumber);
        }
        if (mSpouse != null) {
            serializer.data(116, mSpouse);
        }
        if (mSuffix != null) {
            serializer.data(117, mSuffix);
        }
        if (mTitle != null) {
            serializer.data(118, mTitle);
        }
        if (mWebPage != null) {
            serializer.data(119, mWebPage);
        }
        if (mYomiCompanyName != null) {
            serializer.data(120, mYomiCompanyName);
        }
        if (mYomiFirstName != null) {
            serializer.data(121, mYomiFirstName);
        }
        if (mYomiLastName != null) {
            serializer.data(122, mYomiLastName);
        }
        if (mPicture != null) {
            serializer.data(124, mPicture);
        }
        // The properties below use the same null check; their tags continue from 773 rather than
        // following on from the earlier ones.
        if (mCustomerId != null) {
            serializer.data(773, mCustomerId);
        }
        if (mGovernmentId != null) {
            serializer.data(774, mGovernmentId);
        }
        if (mIMAddress != null) {
            serializer.data(775, mIMAddress);
        }
        if (mIMAddress2 != null) {
            serializer.data(776, mIMAddress2);
        }
        if (mIMAddress3 != null) {
            serializer.data(777, mIMAddress3);
        }
        if (mManagerName != null) {
            serializer.data(778, mManagerName);
        }
        if (mCompanyMainPhone != null) {
            serializer.data(779, mCompanyMainPhone);
        }
        if (mAccountName != null) {
            serializer.data(780, mAccountName);
        }
        if (mNickName != null) {
            serializer.data(781, mNickName);
        }
        if (mMMS != null) {
            serializer.data(782, mMMS);
        }
        // Categories and children with a null name are skipped; an empty list writes no element.
        if (mContactCategories != null && !mContactCategories.isEmpty()) {
            // Opened as soon as the list has entries, even if every name turns out to be null, so
            // a list holding only unnamed categories writes an empty 85 element.
            serializer.start(85);
            for (Category category : mContactCategories) {
                if (category.getName() != null) {
                    serializer.data(86, category.getName());
                }
            }
            // Closes the category element opened above; it must stay paired with that start.
            serializer.end();
        }
        if (mContactChildren != null && !mContactChildren.isEmpty()) {
            // Children follow the same pattern: a non-empty list always opens 87, and entries
            // whose getChild is null add nothing inside it.
            serializer.start(87);
            for (Children child : mContactChildren) {
                if (child.getChild() != null) {
                    serializer.data(88, child.getChild());
                }
            }
            serializer.end();
        }
    }

    /**
     * The five address elements follow each other from firstTag: city, country, postal code,
     * state, street.
     */
    private static void serializeAddress(Serializer serializer, Address address, int firstTag) throws IOException {
        // With no address object, none of its five tags are written.
        if (address == null) {
            return;
        }
        // The array order fixes the tag offsets: index 0 is the city at firstTag, then country,
        // postal code and state, and index 4 is the street at firstTag + 4. Reordering the array
        // would send values under the wrong elements.
        String[] values = {address.getCity(), address.getCountry(), address.getPostalCode(),
                address.getState(), address.getStreet()};
        // Each field is written independently. For a business address with only city and street
        // set, this writes 77 for the city and 81 for the street and skips 78 to 80.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                serializer.data(firstTag + i, values[i]);
            }
        }
    }
}
