/*
 * Pins the order SurveySorter.sortSurveys gives hand-built surveys by comparing the resulting ids.
 * Flags are set as the string "1" and dates as timestamp strings. PAST and the far FUTURE values
 * give the same outcome whatever the current date is. The tests cover group precedence, a survey
 * that needs both acceptance and certification, due-date order inside a group and planned-date
 * order among ungrouped surveys.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;

import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SurveySorterTest {

    /**
     * PAST is behind any run date, so a survey due then is overdue; FUTURE_1 falls before
     * FUTURE_2.
     */
    private static final String PAST = "2000-01-01T00:00:00.000";
    private static final String FUTURE_1 = "2999-01-01T00:00:00.000";
    private static final String FUTURE_2 = "2999-06-01T00:00:00.000";

    private static Survey survey(String id) {
        Survey survey = new Survey();
        survey.setId(id);
        return survey;
    }

    private static List<String> ids(List<Survey> surveys) {
        List<String> ids = new ArrayList<String>();
        for (Survey survey : surveys) {
            ids.add(survey.getId());
        }
        return ids;
    }

    /**
     * Copies the arguments into a new ArrayList, so sortSurveys gets a resizable list rather than
     * the fixed-size view Arrays.asList returns.
     */
    private static List<String> sort(Survey... surveys) {
        return ids(new SurveySorter().sortSurveys(new ArrayList<Survey>(Arrays.asList(surveys))));
    }

    @Test
    public void groupsComeInRuleOrder() {
        Survey sent = survey("submitOnCompleted");
        sent.shouldSubmitOnCompleted = true;
        sent.saved = true;
        Survey other = survey("other");
        Survey template = survey("template");
        template.isTemplateField = "1";
        Survey certification = survey("certification");
        certification.certificationRequired = "1";
        Survey acceptance = survey("acceptance");
        acceptance.acceptanceRequired = "1";
        // This survey is overdue and also a template, yet it comes before template in the expected
        // order, so overdue ranks above template; likewise the returned survey is past due but
        // comes first.
        Survey overdue = survey("overdue");
        overdue.dueUtc = PAST;
        overdue.isTemplateField = "1";
        Survey returned = survey("returned");
        returned.isReturnedToShopper = "1";
        returned.dueUtc = PAST;

        // The saved submit-on-completed survey comes after the flagless one, last of all.
        assertEquals(Arrays.asList("returned", "overdue", "acceptance", "certification", "template", "other", "submitOnCompleted"),
                sort(sent, other, template, certification, acceptance, overdue, returned));
    }

    @Test
    public void acceptanceWithCertificationCountsAsCertification() {
        Survey both = survey("both");
        both.acceptanceRequired = "1";
        both.certificationRequired = "1";
        both.dueUtc = FUTURE_1;
        Survey certification = survey("certification");
        certification.certificationRequired = "1";
        certification.dueUtc = FUTURE_2;
        Survey acceptance = survey("acceptance");
        acceptance.acceptanceRequired = "1";
        acceptance.dueUtc = FUTURE_2;

        // The acceptance group comes first; both joins the certification group and leads it
        // because FUTURE_1 is earlier than FUTURE_2.
        assertEquals(Arrays.asList("acceptance", "both", "certification"), sort(certification, both, acceptance));
    }

    @Test
    public void groupsSortByDueDateWithUndatedLast() {
        Survey undated = survey("undated");
        undated.isTemplateField = "1";
        Survey later = survey("later");
        later.isTemplateField = "1";
        later.dueUtc = FUTURE_2;
        Survey sooner = survey("sooner");
        sooner.isTemplateField = "1";
        sooner.dueUtc = FUTURE_1;

        assertEquals(Arrays.asList("sooner", "later", "undated"), sort(undated, later, sooner));
    }

    @Test
    public void othersSortByPlannedDateWithUnplannedFirst() {
        Survey later = survey("later");
        later.plannedDate = FUTURE_2;
        Survey sooner = survey("sooner");
        sooner.plannedDate = FUTURE_1;
        Survey unplanned = survey("unplanned");

        // Unlike a missing due date, a missing planned date sorts first.
        assertEquals(Arrays.asList("unplanned", "sooner", "later"), sort(later, sooner, unplanned));
    }
}
