/*
 * Builds the addresses tab of the contact editor, with business, home and other sections. Each
 * section has street, city, state, postal code and country text fields filled from the contact.
 * The form is built once through FormBuilder and tied to the contact by buildContactForm, and
 * showForm then places it in the given ScrollView.
 */
package com.melletix.k9.activity.exchange.contacts;

import android.widget.ScrollView;

import com.melletix.k9.activity.exchange.form.FormBuilder;
import com.melletix.k9.mail.store.exchange.data.Address;

import pl.meldetro.securemail.R;

public class EditContactAddressesFragment extends EditContactFragment {

    @Override
    protected void populateForm(ScrollView view) {
        // The form is built only while form is null, so later calls show the same form, with
        // whatever the user has typed, instead of reloading values from the contact.
        if (form == null) {
            FormBuilder fb = new FormBuilder();

            fb.addSeparator(R.string.exchange_edit_contact_addresses_tab_section_business);
            {
                // A missing address still produces its five fields, filled with empty strings, so
                // every section always shows the same fields.
                Address businessAddress = contact.getBusinessAddress();

                if (businessAddress != null) {
                    // Every field gets a different integer key across the three sections while the
                    // labels repeat; for example, street is keyed 10 here, 30 for home and 42 for
                    // other.
                    fb.addText(10, R.string.exchange_edit_contact_addresses_tab_street, businessAddress.getStreet())
                            .addText(6, R.string.exchange_edit_contact_addresses_tab_city, businessAddress.getCity())
                            .addText(9, R.string.exchange_edit_contact_addresses_tab_state, businessAddress.getState())
                            .addText(8, R.string.exchange_edit_contact_addresses_tab_postal_code, businessAddress.getPostalCode())
                            .addText(7, R.string.exchange_edit_contact_addresses_tab_country, businessAddress.getCountry());
                } else {
                    // Uses the same keys and labels as the branch above, so the form has the same
                    // fields whether or not the contact has a business address.
                    fb.addText(10, R.string.exchange_edit_contact_addresses_tab_street, "")
                            .addText(6, R.string.exchange_edit_contact_addresses_tab_city, "")
                            .addText(9, R.string.exchange_edit_contact_addresses_tab_state, "")
                            .addText(8, R.string.exchange_edit_contact_addresses_tab_postal_code, "")
                            .addText(7, R.string.exchange_edit_contact_addresses_tab_country, "");
                }
            }

            fb.addSeparator(R.string.exchange_edit_contact_addresses_tab_section_home);
            {
                Address homeAddress = contact.getHomeAddress();
                if (homeAddress != null) {
                    // Home fields use keys 26 to 30, which do not overlap the business keys 6 to
                    // 10.
                    fb.addText(30, R.string.exchange_edit_contact_addresses_tab_street, homeAddress.getStreet())
                            .addText(26, R.string.exchange_edit_contact_addresses_tab_city, homeAddress.getCity())
                            .addText(29, R.string.exchange_edit_contact_addresses_tab_state, homeAddress.getState())
                            .addText(28, R.string.exchange_edit_contact_addresses_tab_postal_code, homeAddress.getPostalCode())
                            .addText(27, R.string.exchange_edit_contact_addresses_tab_country, homeAddress.getCountry());
                } else {
                    fb.addText(30, R.string.exchange_edit_contact_addresses_tab_street, "")
                            .addText(26, R.string.exchange_edit_contact_addresses_tab_city, "")
                            .addText(29, R.string.exchange_edit_contact_addresses_tab_state, "")
                            .addText(28, R.string.exchange_edit_contact_addresses_tab_postal_code, "")
                            .addText(27, R.string.exchange_edit_contact_addresses_tab_country, "");
                }
            }

            fb.addSeparator(R.string.exchange_edit_contact_addresses_tab_section_other);
            {
                Address otherAddress = contact.getOtherAddress();
                if (otherAddress != null) {
                    // Other-address fields use keys 38 to 42, which are distinct from both
                    // sections above.
                    fb.addText(42, R.string.exchange_edit_contact_addresses_tab_street, otherAddress.getStreet())
                            .addText(38, R.string.exchange_edit_contact_addresses_tab_city, otherAddress.getCity())
                            .addText(41, R.string.exchange_edit_contact_addresses_tab_state, otherAddress.getState())
                            .addText(40, R.string.exchange_edit_contact_addresses_tab_postal_code, otherAddress.getPostalCode())
                            .addText(39, R.string.exchange_edit_contact_addresses_tab_country, otherAddress.getCountry());
                } else {
                    fb.addText(42, R.string.exchange_edit_contact_addresses_tab_street, "")
                            .addText(38, R.string.exchange_edit_contact_addresses_tab_city, "")
                            .addText(41, R.string.exchange_edit_contact_addresses_tab_state, "")
                            .addText(40, R.string.exchange_edit_contact_addresses_tab_postal_code, "")
                            .addText(39, R.string.exchange_edit_contact_addresses_tab_country, "");
                }
            }

            // Built from the same contact whose values filled the fields, so the form is tied to
            // that instance.
            form = fb.buildContactForm(contact);
        }
        showForm(view);
    }


}
