/*
 * Base for task list rows that wrap a Task: it keeps the task and inflater for subclasses and
 * supplies the subject plus a comma-joined list of category names.
 */
package com.melletix.k9.mail.exchange.tasks.row;

import android.view.LayoutInflater;

import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.data.Task;

import java.util.List;

public abstract class AbstractTaskListElement {

	protected Task task;
	protected LayoutInflater inflater;	
	
	
	
	public AbstractTaskListElement(LayoutInflater inflater, Task task)
	{
		this.task = task;
		this.inflater = inflater;
	}	
	
	
	protected CharSequence getSubject()
	{
		return task.getSubject();
		
	}

	protected CharSequence getCategoriesText() {
		StringBuffer buf = new StringBuffer();
		List<Category> cats = task.getTaskCategories();
		if(task.getTaskCategories() != null)
		{

			for(int i = 0; i < cats.size() ; i++){				
				Category c = cats.get(i);
				// The separator is appended after every name but the last, so categories A and B
				// give "A, B"; a null list leaves the buffer empty.
				buf.append(c.getName() + (i == cats.size()-1 ? "" : ", "));
				
			}
		}
		return buf;
	}
}
