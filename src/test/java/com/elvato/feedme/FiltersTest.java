/*
 * Drives the Filters screen through its widgets and checks what it leaves on FeedMe: the Factual
 * query, the filter and lock flags, the custom location and the next activity. ResultsTest also
 * uses the static helpers open, check, checkCuisine, select and apply to build its searches. The
 * query is read back through its URL form, so assertions compare the exact filters JSON and sort
 * strings.
 */
package com.elvato.feedme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.factual.driver.Query;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

    /**
     * setup runs create, start and resume, so the screen is fully built before any widget is
     * touched.
     */
    static Filters open() {
        return Robolectric.buildActivity(Filters.class).setup().get();
    }

    static void check(Filters filters, int id) {
        ((CompoundButton) filters.findViewById(id)).setChecked(true);
    }

    /**
     * Finds the checkbox by its label, not its id. An unknown label checks nothing and raises no
     * error, so a typo only shows up as a wrong query.
     */
    static void checkCuisine(Filters filters, String cuisine) {
        ViewGroup cuisines = (ViewGroup) filters.findViewById(R.id.filter_cuisine_layout);
        for (int i = 0; i < cuisines.getChildCount(); i++) {
            CompoundButton box = (CompoundButton) cuisines.getChildAt(i);
            if (cuisine.contentEquals(box.getText())) box.setChecked(true);
        }
    }

    /**
     * Idling the main looper lets any work the selection posted, such as its listener, run before
     * the next step.
     */
    static void select(Filters filters, int spinner, int position) {
        ((Spinner) filters.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void apply(Filters filters) {
        filters.findViewById(R.id.filter_apply_button).performClick();
    }

    private static FeedMe feedMe(Filters filters) {
        return (FeedMe) filters.getApplication();
    }

    /** One parameter of the query's URL form, decoded. */
    static String param(Query query, String name) throws Exception {
        // Pairs are name=value joined by &; the "name=" prefix stops "filters" from matching a
        // longer name. The value after it is URL-decoded, and a missing name gives null.
        for (String pair : query.toUrlQuery().split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8.name());
        }
        return null;
    }

    private static boolean isChecked(Filters filters, int id) {
        return ((CompoundButton) filters.findViewById(id)).isChecked();
    }

    @Test
    public void applyStoresTheQueryOfTheCheckedOptionsAndOpensResults() throws Exception {
        Filters filters = open();
        checkCuisine(filters, "Thai");
        checkCuisine(filters, "Pizza");
        select(filters, R.id.filter_price_spinner, 2);
        check(filters, R.id.filter_rating_3_button);
        ((EditText) filters.findViewById(R.id.filter_name)).setText("Orchid");
        check(filters, R.id.filter_wifi_checkbox);
        check(filters, R.id.filter_parking_any_button);
        select(filters, R.id.filter_sort_spinner, 1);
        apply(filters);

        FeedMe feedMe = feedMe(filters);
        Query query = feedMe.getFactualQuery();
        // Cuisines come out sorted (Pizza before Thai, though Thai was checked first). Price
        // position 2 becomes $lte "2", rating 3 a numeric $gte 3, and a status clause closes the
        // list. Clause order is part of what is checked.
        assertEquals("{\"$and\":["
                        + "{\"cuisine\":{\"$in\":[\"Pizza\",\"Thai\"]}},"
                        + "{\"price\":{\"$lte\":\"2\"}},"
                        + "{\"rating\":{\"$gte\":3}},"
                        + "{\"name\":{\"$search\":\"Orchid\"}},"
                        + "{\"parking\":{\"$eq\":true}},"
                        + "{\"wifi\":{\"$eq\":true}},"
                        + "{\"status\":{\"$eq\":\"1\"}}]}", param(query, "filters"));
        // Sort position 1 maps to price ascending, and the query asks for 30 rows.
        assertEquals("price:asc", param(query, "sort"));
        assertEquals("30", param(query, "limit"));
        assertTrue(feedMe.hasFilters());
        // A new search has to be fetched, so apply leaves results unlocked; ResultsTest shows
        // Results locking them after a successful fetch.
        assertFalse(feedMe.lockResults());
        assertFalse(feedMe.useCustomLocation());
        // getNextStartedActivity removes the recorded intent from the queue, so a second call
        // would return null.
        assertEquals(Results.class.getName(), shadowOf(filters).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void minimumPriceAndNoOptionsGiveAQueryWithoutFilters() throws Exception {
        Filters filters = open();
        // Position 3 with the min toggle checked turns the price clause into $gte "3" rather than
        // $lte.
        select(filters, R.id.filter_price_spinner, 3);
        check(filters, R.id.filter_price_min);
        apply(filters);
        String query = param(feedMe(filters).getFactualQuery(), "filters");
        assertTrue(query, query.contains("{\"price\":{\"$gte\":\"3\"}}"));
        assertTrue(feedMe(filters).hasFilters());

        // On a second, untouched screen the query keeps only the status clause and distance order.
        // hasFilters is false, so the status clause does not count as a filter.
        Filters plain = open();
        apply(plain);
        assertEquals("{\"status\":{\"$eq\":\"1\"}}", param(feedMe(plain).getFactualQuery(), "filters"));
        assertEquals("$distance:asc", param(feedMe(plain).getFactualQuery(), "sort"));
        assertFalse(feedMe(plain).hasFilters());
    }

    @Test
    public void aCustomAddressUnderFiveCharactersIsRefused() {
        Filters filters = open();
        check(filters, R.id.filter_custom_location);
        EditText address = (EditText) filters.findViewById(R.id.filter_postal_address);
        assertEquals(View.VISIBLE, address.getVisibility());
        // Three characters is refused: apply puts the error on the field and neither stores a
        // query nor starts Results.
        address.setText("abc");
        apply(filters);

        assertEquals(filters.getString(R.string.error_custom_address_empty), address.getError().toString());
        // Robolectric gives each test a new application, so null here means apply stored nothing.
        assertNull(feedMe(filters).getFactualQuery());
        assertNull(shadowOf(filters).getNextStartedActivity());
    }

    @Test
    public void resetPutsEveryOptionBackToItsDefault() {
        Filters filters = open();
        check(filters, R.id.filter_custom_location);
        ((EditText) filters.findViewById(R.id.filter_postal_address)).setText("12 High Street");
        checkCuisine(filters, "Thai");
        ((EditText) filters.findViewById(R.id.filter_name)).setText("Orchid");
        select(filters, R.id.filter_price_spinner, 2);
        select(filters, R.id.filter_sort_spinner, 2);
        check(filters, R.id.filter_vegan_checkbox);
        check(filters, R.id.filter_alcohol_bar_button);
        check(filters, R.id.filter_parking_valet_button);
        check(filters, R.id.filter_rating_4_button);
        // Reset comes after every kind of option was changed. Idling lets spinner resets that are
        // posted to the looper land before the checks.
        filters.findViewById(R.id.filter_reset_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(isChecked(filters, R.id.filter_current_location));
        // Going back to current location also hides the address field and empties it.
        assertEquals(View.GONE, filters.findViewById(R.id.filter_postal_address).getVisibility());
        assertEquals("", ((EditText) filters.findViewById(R.id.filter_postal_address)).getText().toString());
        assertEquals("", ((EditText) filters.findViewById(R.id.filter_name)).getText().toString());
        ViewGroup cuisines = (ViewGroup) filters.findViewById(R.id.filter_cuisine_layout);
        for (int i = 0; i < cuisines.getChildCount(); i++) assertFalse(((CompoundButton) cuisines.getChildAt(i)).isChecked());
        assertEquals(0, ((Spinner) filters.findViewById(R.id.filter_price_spinner)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) filters.findViewById(R.id.filter_sort_spinner)).getSelectedItemPosition());
        // With the price spinner back at position 0, the min/max toggle is hidden again.
        assertEquals(View.GONE, filters.findViewById(R.id.filter_price_min_max).getVisibility());
        assertFalse(isChecked(filters, R.id.filter_vegan_checkbox));
        assertTrue(isChecked(filters, R.id.filter_alcohol_nopref_button));
        assertTrue(isChecked(filters, R.id.filter_parking_nopref_button));
        assertTrue(isChecked(filters, R.id.filter_rating_no_pref_button));
        // Once every option is at its default, the reset button is hidden.
        assertEquals(View.GONE, filters.findViewById(R.id.filter_reset_button).getVisibility());
    }

    @Test
    public void cancelLeavesTheStoredQueryAlone() {
        Filters filters = open();
        Query stored = new Query();
        // The query stored before cancel must come back as the same object.
        feedMe(filters).setFactualQuery(stored, true);
        check(filters, R.id.filter_wifi_checkbox);
        filters.findViewById(R.id.filter_cancel_button).performClick();

        // Cancel finishes the screen without using the checked wifi option or opening anything.
        assertTrue(filters.isFinishing());
        assertSame(stored, feedMe(filters).getFactualQuery());
        assertNull(shadowOf(filters).getNextStartedActivity());
    }

    @Test
    public void expandersShowAndHideTheirSections() {
        Filters filters = open();
        ImageButton location = (ImageButton) filters.findViewById(R.id.location_expander);
        ImageButton meals = (ImageButton) filters.findViewById(R.id.meal_options_expander);
        View mealOptions = filters.findViewById(R.id.filter_meal_options_layout);
        assertEquals(View.VISIBLE, filters.findViewById(R.id.filter_location_source).getVisibility());
        assertEquals(View.GONE, mealOptions.getVisibility());

        // Each click toggles the meal section and swaps the icon between the close and open
        // drawables. The location section starts open and meal options start closed.
        meals.performClick();
        assertEquals(View.VISIBLE, mealOptions.getVisibility());
        assertEquals(R.drawable.feedme_toggle_close, shadowOf(meals.getDrawable()).getCreatedFromResId());
        meals.performClick();
        assertEquals(View.GONE, mealOptions.getVisibility());
        assertEquals(R.drawable.feedme_toggle_open, shadowOf(meals.getDrawable()).getCreatedFromResId());

        location.performClick();
        assertEquals(View.GONE, filters.findViewById(R.id.filter_location_source).getVisibility());
        // Collapsing the location section gives its expander the green_button background.
        assertEquals(R.drawable.green_button, shadowOf(location.getBackground()).getCreatedFromResId());
    }

    @Test
    public void reopeningAfterACustomAddressRestoresIt() {
        Filters filters = open();
        // Reset is hidden while every option is at its default.
        assertEquals(View.GONE, filters.findViewById(R.id.filter_reset_button).getVisibility());
        check(filters, R.id.filter_custom_location);
        ((EditText) filters.findViewById(R.id.filter_postal_address)).setText("12 High Street");
        apply(filters);

        // A second Filters instance restores the custom address choice, its text and the visible
        // field. Reset shows because the state is no longer default.
        Filters again = open();
        assertTrue(isChecked(again, R.id.filter_custom_location));
        assertEquals("12 High Street", ((EditText) again.findViewById(R.id.filter_postal_address)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.filter_postal_address).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.filter_reset_button).getVisibility());
    }
}
