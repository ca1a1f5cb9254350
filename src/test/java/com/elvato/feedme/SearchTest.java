/*
 * Opens Search and checks that its button starts Filters, going by the intent Robolectric
 * recorded.
 */
package com.elvato.feedme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void theButtonOpensFilters() {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        // performClick runs the listener at once, so the intent is already recorded.
        search.findViewById(R.id.search_filters_button).performClick();
        assertEquals(Filters.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }
}
