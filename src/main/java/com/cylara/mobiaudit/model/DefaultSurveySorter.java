/*
 * Orders surveys for the inbox by putting each one into one of seven groups, sorting each group by
 * date and joining the groups into one new list. A survey goes to the first group whose test it
 * passes, checked in this order: returned to shopper, overdue, acceptance only, certification,
 * template, saved and submit-on-completed, and everything else. The input list is read but not
 * changed.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class DefaultSurveySorter implements SurveySorter {

	@Override
	public ArrayList<Survey> sort(ArrayList<Survey> surveys) {
		ArrayList<Survey> surveysReturned = new ArrayList<>();
		ArrayList<Survey> surveysDue = new ArrayList<>();
		ArrayList<Survey> surveysCertification = new ArrayList<>();
		ArrayList<Survey> surveysAcceptance = new ArrayList<>();
		ArrayList<Survey> surveysSubmitOnCompleted = new ArrayList<>();
		ArrayList<Survey> surveysOther = new ArrayList<>();
		ArrayList<Survey> surveysTemplate = new ArrayList<>();

		Date now = new Date();
		// Each survey lands in exactly one group because every branch ends in continue.
		for (Survey survey : surveys) {
			if (survey.isReturnedToShopper()) {
				surveysReturned.add(survey);
				continue;
			}
			if (survey.getDueUtcDate() != null && survey.getDueUtcDate().before(now)) {
				surveysDue.add(survey);
				continue;
			}
			// A survey that needs both acceptance and certification skips this group and is caught
			// by the certification test below.
			if (survey.isAcceptanceRequired() && !survey.isCertificationRequired()) {
				surveysAcceptance.add(survey);
				continue;
			}
			if (survey.isCertificationRequired()) {
				surveysCertification.add(survey);
				continue;
			}
			if (survey.isTemplate()) {
				surveysTemplate.add(survey);
				continue;
			}
			if (survey.isShouldSubmitOnCompleted() && survey.getSaved()) {
				surveysSubmitOnCompleted.add(survey);
				continue;
			}
			surveysOther.add(survey);
		}

		class SortByDueDate implements Comparator<Survey> {
			@Override
			public int compare(Survey o1, Survey o2) {
				// Earliest due date comes first and undated surveys come last, so due dates 5,
				// null, 2 become 2, 5, null.
				if (o1.getDueUtcDate() == null && o2.getDueUtcDate() == null) {
					return 0; // equal
				} else if (o1.getDueUtcDate() == null) {
					return 1;
				}
				if (o2.getDueUtcDate() == null) {
					return -1;
				}
				return o1.getDueUtcDate().compareTo(o2.getDueUtcDate());
			}
		}
		class SortByPlannedDate implements Comparator<Survey> {
			@Override
			public int compare(Survey o1, Survey o2) {
				// Unlike due dates, surveys with no planned date come first, followed by the
				// earliest planned.
				if (o1.getPlannedDate() == null && o2.getPlannedDate() == null) {
					return 0; // equal
				} else if (o1.getPlannedDate() == null) {
					return -1;
				}
				if (o2.getPlannedDate() == null) {
					return 1;
				}
				return o1.getPlannedDate().compareTo(o2.getPlannedDate());
			}
		}
		Collections.sort(surveysReturned, new SortByDueDate());
		Collections.sort(surveysDue, new SortByDueDate());
		Collections.sort(surveysAcceptance, new SortByDueDate());
		Collections.sort(surveysCertification, new SortByDueDate());
		Collections.sort(surveysTemplate, new SortByDueDate());
		Collections.sort(surveysSubmitOnCompleted, new SortByPlannedDate());
		Collections.sort(surveysOther, new SortByPlannedDate());
		// The other group is appended before the submit-on-completed group, though it was
		// classified after it, so saved submit-on-completed surveys end the list.
		surveysReturned.addAll(surveysDue);
		surveysReturned.addAll(surveysAcceptance);
		surveysReturned.addAll(surveysCertification);
		surveysReturned.addAll(surveysTemplate);
		surveysReturned.addAll(surveysOther);
		surveysReturned.addAll(surveysSubmitOnCompleted);
		return surveysReturned;
	}

}
