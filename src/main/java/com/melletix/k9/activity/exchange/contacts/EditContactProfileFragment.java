/*
 * Builds the profile tab of the contact editor from the contact's name, filing, job, office,
 * department, company, manager and assistant values. Nine of these become text fields, in the
 * order they are added. Filing is a combobox whose choices come from a string array resource. The
 * form is built only when none exists, whether built before or restored, and is then shown.
 */
package com.melletix.k9.activity.exchange.contacts;

import android.widget.ScrollView;

import com.melletix.k9.activity.exchange.form.FormBuilder;
import com.melletix.k9.activity.exchange.form.FormMapping;

import java.util.ArrayList;
import java.util.Arrays;

import pl.meldetro.securemail.R;

public class EditContactProfileFragment extends EditContactFragment {

	@Override
	protected void populateForm(ScrollView scrollView) {
		if(form == null){
			FormBuilder builder = new FormBuilder();			
			// addText stores a null getter result as "", so these fields never hold null text.
			builder.addText(FormMapping.ContactMapping.FIRST_NAME, R.string.exchange_edit_contact_profile_tab_first_name,
					contact.getFirstName())
					.addText(FormMapping.ContactMapping.MIDDLE_NAME, R.string.exchange_edit_contact_profile_tab_middle_name,
							contact.getMiddleName())
							.addText(FormMapping.ContactMapping.LAST_NAME, R.string.exchange_edit_contact_profile_tab_last_name,
									contact.getLastName());

			// The array must be non-empty, because addCombobox reads values.get(0).
			String[] fileAs = getResources().getStringArray(R.array.exchange_contact_file_as);

			// Index 0 is always preselected, whatever the contact holds.
			builder.addCombobox(FormMapping.ContactMapping.FILE_AS, R.string.exchange_edit_contact_profile_tab_file_as, 
					new ArrayList<String>(Arrays.asList(fileAs)), 0);
			form = builder.addText(FormMapping.ContactMapping.JOB_TITLE, R.string.exchange_edit_contact_profile_tab_job_title,
							contact.getJobTitle())
							.addText(FormMapping.ContactMapping.OFFICE_LOCATION, R.string.exchange_edit_contact_profile_tab_office,
									contact.getOfficeLocation())
									.addText(FormMapping.ContactMapping.DEARTMENT, R.string.exchange_edit_contact_profile_tab_department,
											contact.getDepartment())
											.addText(FormMapping.ContactMapping.COMPANY, R.string.exchange_edit_contact_profile_tab_company,
													contact.getCompanyName())
													.addText(FormMapping.ContactMapping.MANAGER, R.string.exchange_edit_contact_profile_tab_manager,
															contact.getManagerName())
															.addText(FormMapping.ContactMapping.ASSISTANT, R.string.exchange_edit_contact_profile_tab_assistant,
																	contact.getAssistantName())
																	.buildContactForm(contact);
		}
		showForm(scrollView);
	}
}
