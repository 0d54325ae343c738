/*
 * Task-backed field whose text starts empty. The same class serves the complete, date and reminder
 * types, which are told apart only by FormFieldType.
 */
package com.melletix.k9.activity.exchange.form;

import com.melletix.k9.mail.store.exchange.data.Task;

public class FormFieldTaskDate extends FormField{
	private Task mTask;
	
	public FormFieldTaskDate(int mapping, int labelResource, FormFieldType type, Task task) {
		super(mapping, labelResource, type, "");
		mTask = task;
	}

	public void setTask(Task task){
		mTask = task;
	}
	
	public Task getTask(){
		return mTask;
	}
}
