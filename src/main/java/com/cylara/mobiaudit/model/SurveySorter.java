package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

/**
 * SurveyListModel passes every list it displays through this method.
 */
public interface SurveySorter {

	/**
	 * Sorts the given surveys.
	 * 
	 * @param surveys
	 *            the list of survey to be sorted.
	 * @return a new sorted list.
	 * 
	 */
	public ArrayList<Survey> sort(ArrayList<Survey> surveys);

}
