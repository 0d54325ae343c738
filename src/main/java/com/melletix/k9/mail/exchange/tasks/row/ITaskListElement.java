/*
 * Contract for task list rows: build or reuse a view and report a type number.
 */
package com.melletix.k9.mail.exchange.tasks.row;

import android.view.View;

public interface ITaskListElement {

	
	
	public View getView(View convertView);
	
	public int getElementType();
}
