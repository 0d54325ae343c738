/*
 * Field that picks any number of answers from a list, storing the choice as a set of list
 * positions. Its text value is rebuilt on construction and on every setSelectedAnswers call: the
 * chosen answers' toString values joined by ", ".
 */
package com.melletix.k9.activity.exchange.form;

import java.util.ArrayList;
import java.util.HashSet;

public class FormFieldMultichoice extends FormField{
	private ArrayList<IMultichoiceable> mAnswers;
	private HashSet<Integer> mSelectedAnswers;
	

	public FormFieldMultichoice(int mapping, int label, FormFieldType type,
			String stringValue, ArrayList<IMultichoiceable> answers, HashSet<Integer> selectedAnswers) {
		super(mapping, label, type, stringValue);
		
		mAnswers = answers;
		mSelectedAnswers = selectedAnswers;
		updateStringValue();
	}
	
	public FormFieldMultichoice(int label, ArrayList<IMultichoiceable> answers,
			HashSet<Integer> selectedAnswers) {
		// Uses mapping 0 and type TEXT.
		super(0, label, FormFieldType.TEXT, "");

		mAnswers = answers;
		mSelectedAnswers = selectedAnswers;
		updateStringValue();
	}
	
	public void setSelectedAnswers(boolean[] answers){
		// Clears and refills the stored set, which is the same set object the constructor was
		// given.
		mSelectedAnswers.clear();
		for(int i = 0; i < answers.length; i++){
			if(answers[i]){
				mSelectedAnswers.add(i);
			}
		}
		
		updateStringValue();
	}
	
	private void updateStringValue(){
		StringBuilder categories = new StringBuilder();
		// Order follows the HashSet's iteration, and every index must be below the answer count.
		for(Integer id : mSelectedAnswers){
			categories.append(mAnswers.get(id));
			categories.append(", ");
		}
		// Trims the last ", ". For example, answers A and B with {0, 1} give "A, B, " and then "A,
		// B". An empty selection gives "".
		if(categories.length() >= 2){			
			categories.delete(categories.length() - 2, categories.length());
		}
		mStringValue = categories.toString();
	}

	public ArrayList<IMultichoiceable> getAnswers() {
		return mAnswers;
	}

	public HashSet<Integer> getSelectedAnswers() {
		return mSelectedAnswers;
	}
}
