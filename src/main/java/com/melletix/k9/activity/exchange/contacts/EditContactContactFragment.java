/*
 * Builds the contact-methods tab of the contact editor. A basic section holds email, phone
 * numbers, IM address and web page, and an advanced section holds second numbers, faxes, extra
 * emails, car and radio phones. The form is built once and then shown in the given ScrollView on
 * every call.
 */
package com.melletix.k9.activity.exchange.contacts;

import android.widget.ScrollView;

import com.melletix.k9.activity.exchange.form.FormBuilder;

import pl.meldetro.securemail.R;

public class EditContactContactFragment extends EditContactFragment {

    @Override
    protected void populateForm(ScrollView view) {

        // Only the first call builds the form; later calls reuse it, so typed values survive when
        // the view is recreated.
        if (form == null) {

            FormBuilder fb = new FormBuilder();
            fb.addSeparator(R.string.exchange_edit_contact_contact_tab_section_basic);

            // Values go straight from the contact getters; unlike the address tab, there is no
            // empty-string substitution here.
            fb.addText(20,
                    R.string.exchange_edit_contact_contact_tab_email,
                    contact.getEmail1Address())
                    .addText(12,
                            R.string.exchange_edit_contact_contact_tab_business_phone,
                            contact.getBusinessPhoneNumber())
                    .addText(32,
                            R.string.exchange_edit_contact_contact_tab_home_phone,
                            contact.getHomePhoneNumber())
                    .addText(36,
                            R.string.exchange_edit_contact_contact_tab_mobile_phone,
                            contact.getMobilePhoneNumber())
                    .addText(3,
                            R.string.exchange_edit_contact_contact_tab_assistant,
                            contact.getAssistantPhoneNumber())
                    .addText(61,
                            R.string.exchange_edit_contact_contact_tab_company,
                            contact.getCompanyMainPhone())
                    .addText(43,
                            R.string.exchange_edit_contact_contact_tab_pager,
                            contact.getPagerNumber())
                    .addText(57,
                            R.string.exchange_edit_contact_contact_tab_im_address,
                            contact.getIMAddress())
                    .addText(48,
                            R.string.exchange_edit_contact_contact_tab_web_page,
                            contact.getWebPage());

            // addSeparator returns the builder, so the advanced section chains from it; that gives
            // nine basic and eight advanced fields, seventeen in all.
            fb.addSeparator(R.string.exchange_edit_contact_contact_tab_section_advanced)
                    .addText(5,
                            R.string.exchange_edit_contact_contact_tab_business_phone_2,
                            contact.getBusiness2PhoneNumber())
                    .addText(11,
                            R.string.exchange_edit_contact_contact_tab_business_fax,
                            contact.getBusinessFaxNumber())
                    .addText(13,
                            R.string.exchange_edit_contact_contact_tab_car,
                            contact.getCarPhoneNumber())
                    .addText(21,
                            R.string.exchange_edit_contact_contact_tab_email2,
                            contact.getEmail2Address())
                    .addText(22,
                            R.string.exchange_edit_contact_contact_tab_email3,
                            contact.getEmail3Address())
                    .addText(25,
                            R.string.exchange_edit_contact_contact_tab_home_phone_2,
                            contact.getHome2PhoneNumber())
                    .addText(31,
                            R.string.exchange_edit_contact_contact_tab_home_fax,
                            contact.getHomeFaxNumber())
                    .addText(44,
                            R.string.exchange_edit_contact_contact_tab_radio,
                            contact.getRadioPhoneNumber())
                    ;

            // Bound to the shown contact, and then cached in form for later calls.
            form = fb.buildContactForm(contact);
        }
        showForm(view);
    }

}
