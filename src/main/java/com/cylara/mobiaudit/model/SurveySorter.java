/*
 * Orders surveys by putting each one into the first group it matches, sorting each group by date
 * and joining the groups. The output order is: returned to shopper, overdue, acceptance only,
 * certification, template, others, then saved submit-on-completed. The first five groups are
 * sorted by due date with undated surveys last. The last two are sorted by planned date with
 * undated surveys first.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class SurveySorter implements SurveySortStrategy {

	public ArrayList<Survey> sortSurveys(ArrayList<Survey> src) {

		ArrayList<Survey> returned = new ArrayList<Survey>();
		ArrayList<Survey> overdueArray = new ArrayList<Survey>();
		ArrayList<Survey> remAcceptanceArray = new ArrayList<Survey>();
		ArrayList<Survey> remCertificationArray = new ArrayList<Survey>();
		ArrayList<Survey> submitOnCompletedArray = new ArrayList<Survey>();
		ArrayList<Survey> othersArray = new ArrayList<Survey>();
		ArrayList<Survey> templateArray = new ArrayList<Survey>();



		Date now = new Date();

		// Each survey goes into exactly one group, the first test that matches; an overdue survey
		// that is also a template lands with the overdue ones.
		for(Survey s: src) {
			// separate into group arrays

			if(s.isReturnedToShopper()) {
				returned.add(s);
				continue;
			}
            if(s.getDueUtcDate() != null && s.getDueUtcDate().before(now)) {
                overdueArray.add(s);
				continue;
			}

			// A survey that needs both acceptance and certification skips this group and falls to
			// the certification group below.
			if(s.isAcceptanceRequired() && !s.isCertificationRequired()) {
                remAcceptanceArray.add(s);
				continue;
			}

			if(s.isCertificationRequired()) {
				remCertificationArray.add(s);
				continue;
			}

			if(s.isTemplate()) {
				templateArray.add(s);
				continue;
			}

			if(s.isShouldSubmitOnCompleted() && s.getSaved()) {
				submitOnCompletedArray.add(s);
				continue;
			}
			othersArray.add(s);
		}


        // A missing due date compares greater, so undated surveys sort after dated ones.
        Comparator<Survey> dateComparator = new Comparator<Survey>() {
            public int compare(Survey left, Survey right) {
				if(left.getDueUtcDate() == null && right.getDueUtcDate() == null) {
					return 0;
				}
				if(left.getDueUtcDate() == null) {
					return 1;
				}
				if(right.getDueUtcDate() == null) {
					return -1;
				}
                return left.getDueUtcDate().compareTo(right.getDueUtcDate());
            }
        };

        // sort by due date - earlier ones first, null ones last
        Collections.sort(returned, dateComparator);
        Collections.sort(overdueArray, dateComparator);
        Collections.sort(remAcceptanceArray, dateComparator);
        Collections.sort(remCertificationArray, dateComparator);
        Collections.sort(templateArray, dateComparator);

        // This is the reverse of the due-date rule: a missing planned date compares smaller and
        // sorts first.
        Comparator<Survey> plannedDateComparator = new Comparator<Survey>() {
            public int compare(Survey left, Survey right) {
				if(left.getPlannedDate() == null && right.getPlannedDate() == null) {
					return 0;
				}
				if(left.getPlannedDate() == null) {
					return -1;
				}
				if(right.getPlannedDate() == null) {
					return 1;
				}
                return left.getPlannedDate().compareTo(right.getPlannedDate());
            }
        };
        // sort others by planned date - null ones first
        Collections.sort(submitOnCompletedArray, plannedDateComparator);
        Collections.sort(othersArray, plannedDateComparator);

		// The returned group doubles as the result list, so the other groups are appended after
		// it; submit-on-completed goes last even though it is sorted like the others.
		returned.addAll(overdueArray);
		returned.addAll(remAcceptanceArray);
		returned.addAll(remCertificationArray);
		returned.addAll(templateArray);
		returned.addAll(othersArray);
		returned.addAll(submitOnCompletedArray);

		return returned;
	}
}
