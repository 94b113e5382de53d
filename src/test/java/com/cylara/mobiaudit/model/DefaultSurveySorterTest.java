/*
 * Feeds DefaultSurveySorter nine surveys, each built to fit one bucket, in a scrambled order. It
 * checks that the ids come back in bucket order, with planned dates ordering the rest.
 */
package com.cylara.mobiaudit.model;

import static com.cylara.mobiaudit.InboxFixture.survey;
import static org.junit.Assert.assertEquals;

import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultSurveySorterTest {

    /**
     * Returned, overdue, acceptance, certification, templates, the rest by planned date (undated
     * first), and saved submit-on-completed surveys last; each survey in its first bucket only.
     */
    @Test
    public void sortsByBucketThenDate() {
        // 'overdue' also requires acceptance, and 'returned' is also overdue, yet each must stay
        // in its earlier bucket. 'done' goes last even though it has no other flag.
        ArrayList<Survey> surveys = new ArrayList<>(Arrays.asList(
                survey("{id:'done',shouldSubmitOnCompleted:true,saved:true}"),
                survey("{id:'planLate',plannedDate:'2031-05-01T00:00:00Z'}"),
                survey("{id:'template',template:true}"),
                survey("{id:'cert',acceptanceRequired:true,certificationRequired:true}"),
                survey("{id:'accept',acceptanceRequired:true}"),
                survey("{id:'overdue',dueUtcDate:'2020-01-01T00:00:00Z',acceptanceRequired:true}"),
                survey("{id:'returned',returnedToShopper:true,dueUtcDate:'2020-01-01T00:00:00Z'}"),
                survey("{id:'planEarly',plannedDate:'2030-05-01T00:00:00Z'}"),
                survey("{id:'unplanned'}")));
        StringBuilder order = new StringBuilder();
        for (Survey survey : new DefaultSurveySorter().sort(surveys)) {
            order.append(survey.getId()).append(' ');
        }
        // Among the remaining surveys, the undated one comes first, then the earlier planned date,
        // then the later one.
        assertEquals("returned overdue accept cert template unplanned planEarly planLate done ", order.toString());
    }
}
