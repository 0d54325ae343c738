/*
 * Base for separator rows: inflates the separator layout only for a new view, caches its text view
 * in a tag holder, and on every call fills it with the subclass's getText result.
 */
package com.melletix.k9.mail.exchange.tasks.row;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import pl.meldetro.securemail.R;

public abstract class SeparatorElement implements ITaskListElement {

	private LayoutInflater inflater;
	
	public SeparatorElement(LayoutInflater inflater)
	{
		this.inflater = inflater;
	}
	
	protected abstract String getText();
	
	@Override
	public View getView(View convertView) {
		ViewHolder holder;
		
		View v = convertView;
		// A recycled view must come from this same layout, since its tag is cast to ViewHolder
		// without a check.
		if(v == null)
		{
			v = inflater.inflate(R.layout.sp_tasks_list_row_separator, null);
			holder = new ViewHolder((TextView)v.findViewById(R.id.list_separator_name));
			v.setTag(holder);
		}
		else
			holder = (ViewHolder)v.getTag();
		
		holder.textView.setText(getText());
		
		return v;
	}
	
	@Override
	public int getElementType() {
		// With the enum's current order this is 2; reordering TaskListElementType changes the
		// number.
		return TaskListElementType.SEPARATOR.ordinal();
	}

	
	
	static class ViewHolder{
		
		TextView textView;
		
		ViewHolder(TextView textView)
		{
			this.textView = textView;
		}
		
	}
}
