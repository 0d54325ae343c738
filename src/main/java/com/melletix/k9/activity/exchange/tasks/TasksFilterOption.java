package com.melletix.k9.activity.exchange.tasks;

import com.melletix.k9.activity.exchange.form.IMultichoiceable;

import java.io.Serializable;

/**
 * Filter choice for the task list. The column value doubles as the id, and the label is what list
 * widgets display.
 */
public class TasksFilterOption implements IMultichoiceable, Serializable
{
   private int mValue;
   private String mLabel;

   /**
    * Instantiates a new TasksFilterOption.
    *
    * @param column the column
    * @param label  the label
    */
   public TasksFilterOption(int column, String label)
   {
      mValue = column;
      mLabel = label;
   }

   @Override
   public long getId()
   {
      // The int column value is widened to long to satisfy the multichoice id contract.
      return mValue;
   }

   /**
    * Gets the label.
    *
    * @return the label
    */
   public String getLabel()
   {
      return mLabel;
   }

   /**
    * To string.
    *
    * @return the string
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      return mLabel;
   }
}
