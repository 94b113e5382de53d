/*
 * Base type for indexed survey lists; getCount and getSurvey throw a NullPointerException unless a
 * subclass overrides them.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

public class BaseSurveyList {
	private ArrayList<Survey> surveys = new ArrayList<Survey>();

	// Subclasses supply the actual list.
	public int getCount() {
		throw null;
	}

	public Survey getSurvey(int position) {
		throw null;
	}
}
