/*
 * Runs Results against the Factual server that Device starts and reads back the texts it lists.
 * Searches are built with FiltersTest's helpers. It covers a matching search, an empty match,
 * results already locked on FeedMe and a failed request, checking FeedMe's lock flag and kept rows
 * after each.
 */
package com.elvato.feedme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.factual.driver.Query;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    /**
     * Runs before every test; a second start in the same JVM hits a BindException that Device
     * swallows, so one server serves all tests.
     */
    @Before
    public void startFactual() throws Exception {
        Device.startFactual();
    }

    /**
     * Builds Results, waits for the background fetch to fill the list, then reads each TextView's
     * text in order.
     */
    private static List<String> shown() throws Exception {
        Results results = Robolectric.buildActivity(Results.class).setup().get();
        Device.waitForResults(results);
        ViewGroup list = (ViewGroup) results.findViewById(R.id.results_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i)).getText().toString());
        return texts;
    }

    @Test
    public void appliedFiltersListTheMatchingPlacesInTheChosenOrder() throws Exception {
        Filters filters = FiltersTest.open();
        FiltersTest.checkCuisine(filters, "Thai");
        FiltersTest.checkCuisine(filters, "Pizza");
        FiltersTest.select(filters, R.id.filter_price_spinner, 2);
        FiltersTest.select(filters, R.id.filter_sort_spinner, 2);
        FiltersTest.apply(filters);

        // Rows follow the sort chosen at spinner position 2, and the four of them are then kept
        // and locked on FeedMe.
        assertEquals(Arrays.asList("Thai Orchid", "Napoli Pizza Bar", "Luigi's Pizza", "Bangkok Street Kitchen"), shown());
        FeedMe feedMe = (FeedMe) RuntimeEnvironment.getApplication();
        assertTrue(feedMe.lockResults());
        assertEquals(4, feedMe.getResults().size());
    }

    @Test
    public void aSearchThatMatchesNothingSaysSo() throws Exception {
        Filters filters = FiltersTest.open();
        FiltersTest.checkCuisine(filters, "French");
        FiltersTest.check(filters, R.id.filter_24hours_checkbox);
        FiltersTest.apply(filters);

        assertEquals(Collections.singletonList(filters.getString(R.string.results_nothing_found)), shown());
    }

    @Test
    public void lockedResultsAreShownAgainWithoutAsking() throws Exception {
        FeedMe feedMe = (FeedMe) RuntimeEnvironment.getApplication();
        List<Map<String, Object>> kept = new ArrayList<>();
        kept.add(Collections.<String, Object>singletonMap("name", "Kept Place"));
        feedMe.setResults(kept);
        feedMe.setLockResults(true);

        // With results locked, Results lists the kept row although no query was ever set.
        assertEquals(Collections.singletonList("Kept Place"), shown());
    }

    @Test
    public void aFailedRequestShowsTheErrorText() throws Exception {
        FeedMe feedMe = (FeedMe) RuntimeEnvironment.getApplication();
        Query unsupported = new Query();
        // The server rejects this beginsWith filter, so Results shows the error text and leaves
        // the results unlocked.
        unsupported.field("name").beginsWith("Thai");
        feedMe.setFactualQuery(unsupported, true);

        assertEquals(Collections.singletonList(feedMe.getString(R.string.results_error)), shown());
        assertFalse(feedMe.lockResults());
    }
}
