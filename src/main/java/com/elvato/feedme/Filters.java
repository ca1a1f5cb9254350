/*
 * Drives the restaurant filter screen. It shows collapsible sections of checkboxes, radio buttons,
 * spinners and text fields, turns the user's choices into a Factual Query, and passes that query
 * to the shared FeedMe application object before opening the Results screen. onCreate looks up
 * every widget, adds one checkbox per cuisine, and wires the section toggles, the location choice,
 * the price spinner and the Apply, Cancel and Reset buttons. Apply runs validateForm and, only if
 * it passes, composeQuery, which copies every widget into fields, adds one criterion per active
 * choice and records whether any filter was set. Location and has-filters state are shared with
 * other screens through FeedMe, and setBackground sizes the backdrop to the current screen.
 */
package com.elvato.feedme;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockActivity;
import com.factual.driver.Query;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

/**
 * Widget references are looked up once in onCreate. The filter* booleans and the m-prefixed search
 * values are a copy refreshed each time composeQuery runs, not live mirrors of the widgets, so
 * read them only after that call.
 */
public class Filters extends SherlockActivity {

    /**
     * Analytics tracker, fetched in onStart after EasyTracker has been given this activity as its
     * context.
     */
    Tracker mTracker;

    /**
     * Application-wide object cast from getApplication in onCreate. It carries the query, the
     * custom-location flag and text, the has-filters flag, the debug switch and the cached
     * background bitmap between this screen and the others.
     */
    private FeedMe mFeedMe;
    /**
     * Adapter over the sort_options array; its positions are the values handled by the sort switch
     * in composeQuery.
     */
    private ArrayAdapter<CharSequence> mSortAdapter;
    /**
     * Adapter over the price_levels array; position 0 stands for no price filter, and both the
     * spinner listener and composeQuery depend on that.
     */
    private ArrayAdapter<CharSequence> mPriceAdapter;
    /**
     * Container for the cuisine checkboxes added at run time in onCreate; composeQuery and
     * resetFilters walk its children by index.
     */
    private LinearLayout mCuisineLayout;
    private EditText mNameFilter;
    private EditText mCustomAddress;
    private Spinner mSortSpinner;
    private Spinner mPriceSpinner;
    /**
     * Holds the min and max price radio buttons. It is enabled and shown only while the price
     * spinner is above position 0.
     */
    private RadioGroup mPriceGroup;
    /**
     * Radio group that chooses between the current location and a typed custom address; its
     * listener shows or hides mCustomAddress.
     */
    private RadioGroup mLocationChoice;
    private RadioButton mCustomLocationButton;
    private RadioButton mPriceMaxButton;
    private ImageButton mCuisineExpander;
    private ImageButton mLocationExpander;
    private ImageButton mNameExpander;
    private ImageButton mPriceExpander;
    private ImageButton mDiningOptionsExpander;
    private ImageButton mMenuOptionsExpander;
    private ImageButton mMealOptionsExpander;
    private ImageButton mEventOptionsExpander;
    private ImageButton mAlcoholOptionsExpander;
    private ImageButton mParkingOptionsExpander;
    private ImageButton mSortByExpander;
    private ImageButton mRatingExpander;
    private Button mFilterApplyButton;
    private Button mFilterCancelButton;
    private Button mFilterResetButton;
    /**
     * Address text copied from mCustomAddress in composeQuery. The value pushed to FeedMe is read
     * from the field again, so the two match.
     */
    private String mCustomLocation;
    /**
     * Rating radio group; its checked button id is mapped to mMinRating in composeQuery.
     */
    private RadioGroup mRatingGroup;

    private boolean mLocationCustom = false;
    private String mSearchName;
    /**
     * Selected price spinner index. 0 means no price criterion, and any higher index is sent
     * unchanged as the price level, so position 2 becomes the string "2".
     */
    private int mPricePos;
    /**
     * Sort spinner index read in composeQuery: 0 is closest, 1 cheapest, 2 most expensive, and any
     * other value falls back to closest.
     */
    private int mSortOption = 0;
    /**
     * True when the max radio button is checked, which makes the price level an upper bound; false
     * makes it a lower bound.
     */
    private boolean mPriceMax = false;
    /**
     * 40234 metres is 25 miles times 1609.344 metres per mile, rounded to the nearest metre.
     */
    private int mDistanceCalc = 40234 ;  // Set this to 25 miles as initial default
    /**
     * Minimum star rating from 1 to 5 taken from the rating group; 0 means no rating criterion.
     */
    private int mMinRating;
    /**
     * Recomputed from scratch by each composeQuery call. It becomes true once any criterion beyond
     * the fixed sort, limit and status is added.
     */
    private boolean mHasFilters = false;

    // Booleans to track the expanded/collapsed state on filter groups
    private boolean mLocationExpanded = true;
    /**
     * Remembers whether the address field should reappear when the location section is expanded
     * again. Set by the location radio listener and by onResume.
     */
    private boolean mCustomAddressExpanded = false;
    private boolean mNameExpanded = false;
    private boolean mCuisineExpanded = false;
    private boolean mPriceExpanded = false;
    /**
     * Remembers whether the min/max price group should reappear when the price section is expanded
     * again. The price spinner listener sets it true for any position above 0.
     */
    private boolean mPriceMinMaxExpanded = false;
    private boolean mDiningOptionsExpanded = false;
    private boolean mMenuOptionsExpanded = false;
    private boolean mMealOptionsExpanded = false;
    private boolean mEventOptionsExpanded = false;
    private boolean mAlcoholOptionsExpanded = false;
    private boolean mParkingOptionsExpanded = false;
    private boolean mSortByExpanded = false;
    private boolean mRatingExpanded = false;


    /**
     * Copy of each option widget, written near the start of composeQuery and read later in the
     * same call to decide which equal(true) criteria to add.
     */
    private boolean filterPaymentCashOnly = false;
    private boolean filterReservations = false;
    private boolean filterOpen24Hours = false;

    private boolean filterParkingValet = false;
    private boolean filterParkingGarage = false;
    private boolean filterParkingLot = false;
    private boolean filterParkingValidated = false;
    private boolean filterParkingFree = false;
    private boolean filterParkingStreet = false;
    private boolean filterParkingAny = false;

    private boolean filterMealLunch = false;
    private boolean filterMealBreakfast = false;
    private boolean filterMealDinner = false;
    private boolean filterMealDeliver = false;
    private boolean filterMealTakeout = false;
    private boolean filterMealCater = false;

    private boolean filterAlcoholBar = false;
    private boolean filterAlcoholBeerWine = false;
    private boolean filterAlcoholByob = false;
    private boolean filterAlcoholAny = false;

    private boolean filterKidsGoodFor = false;
    private boolean filterKidsMenu = false;
    private boolean filterGroupsGoodFor = false;
    private boolean filterAccessibleWheelchair = false;
    private boolean filterSeatingOutdoor = false;
    private boolean filterWifi = false;
    private boolean filterRoomPrivate = false;

    private boolean filterOptionsVegetarian = false;
    private boolean filterOptionsVegan = false;
    private boolean filterOptionsGlutenfree = false;
    private boolean filterOptionsLowfat = false;
    private boolean filterOptionsHealthy = false;
    private boolean filterOptionsOrganic = false;

    /**
     * Option views bound in onCreate; composeQuery reads them and resetFilters clears them.
     */
    private RadioButton filterParkingLotButton;
    private RadioButton filterParkingValetButton;
    private RadioButton filterParkingGarageButton;
    private RadioButton filterParkingFreeButton;
    private RadioButton filterParkingAnyButton;
    private RadioButton filterParkingStreetButton;
    private RadioButton filterParkingValidatedButton;
    private RadioButton filterAlcoholBarButton;
    private RadioButton filterAlcoholBeerWineButton;
    private RadioButton filterAlcoholAnyButton;
    private RadioButton filterAlcoholByobButton;
    private CheckBox filterPaymentCashOnlyCheckbox;
    private CheckBox filterReservationsCheckbox;
    private CheckBox filterOpen24HoursCheckbox;
    private CheckBox filterMealLunchCheckbox;
    private CheckBox filterMealBreakfastCheckbox;
    private CheckBox filterMealDinnerCheckbox;
    private CheckBox filterMealDeliverCheckbox;
    private CheckBox filterMealTakeoutCheckbox;
    private CheckBox filterMealCaterCheckbox;
    private CheckBox filterKidsGoodForCheckbox;
    private CheckBox filterKidsMenuCheckbox;
    private CheckBox filterGroupsGoodForCheckbox;
    private CheckBox filterAccessibleWheelchairCheckbox;
    private CheckBox filterSeatingOutdoorCheckbox;
    private CheckBox filterWifiCheckbox;
    private CheckBox filterRoomPrivateCheckbox;
    private CheckBox filterOptionsVegetarianCheckbox;
    private CheckBox filterOptionsVeganCheckbox;
    private CheckBox filterOptionsGlutenfreeCheckbox;
    private CheckBox filterOptionsLowfatCheckbox;
    private CheckBox filterHealthyCheckbox;
    private CheckBox filterOrganicCheckbox;

    /**
     * Builds the screen in a fixed order: layout first, then the action bar and background, then
     * widget lookups and listeners, the dynamic cuisine checkboxes and the spinner adapters, and
     * last the custom font over the finished view tree.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast succeeds only when the app's Application class is FeedMe. Every later FeedMe
        // call in this class goes through this reference.
        mFeedMe = (FeedMe)getApplication();

        if(mFeedMe.isDebug()) Log.d("FeedMe", "Starting Filters onCreate");

        // Must come before setBackground and every findViewById below, since those look up views
        // from this layout and would get null before it is inflated.
        setContentView(R.layout.filters);

        // Shows the up affordance and a drawable background on the action bar and hides the title
        // text.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Runs before the widget lookups because it only needs the filters_background view from
        // the layout set above.
        setBackground();



        mCuisineLayout = (LinearLayout) findViewById(R.id.filter_cuisine_layout);
        mNameFilter = (EditText) findViewById(R.id.filter_name);
        mPriceSpinner = (Spinner) findViewById(R.id.filter_price_spinner);
        // The price min/max group is also reached through mPriceMaxButton. The spinner listener
        // checks that button each time a price above position 0 is chosen.
        mPriceGroup = (RadioGroup) findViewById(R.id.filter_price_min_max);
        mCustomLocationButton = (RadioButton) findViewById(R.id.filter_custom_location);
        mSortSpinner = (Spinner) findViewById(R.id.filter_sort_spinner);
        mFilterApplyButton = (Button) findViewById(R.id.filter_apply_button);
        mFilterCancelButton = (Button) findViewById(R.id.filter_cancel_button);
        mFilterResetButton = (Button) findViewById(R.id.filter_reset_button);
        mCustomAddress = (EditText) findViewById(R.id.filter_postal_address);
        mPriceMaxButton = (RadioButton) findViewById(R.id.filter_price_max);
        mLocationChoice = (RadioGroup) findViewById(R.id.filter_location_source);
        mRatingGroup = (RadioGroup) findViewById(R.id.filter_rating_group);

        // Option widgets are looked up one by one because composeQuery and resetFilters address
        // each of them by field.
        filterPaymentCashOnlyCheckbox = (CheckBox) findViewById(R.id.filter_cashonly_checkbox);
        filterReservationsCheckbox = (CheckBox) findViewById(R.id.filter_reservations_checkbox);
        filterOpen24HoursCheckbox = (CheckBox) findViewById(R.id.filter_24hours_checkbox);
        filterParkingValetButton = (RadioButton) findViewById(R.id.filter_parking_valet_button);
        filterParkingGarageButton = (RadioButton) findViewById(R.id.filter_parking_garage_button);
        filterParkingLotButton = (RadioButton) findViewById(R.id.filter_parking_lot_button);
        filterParkingValidatedButton = (RadioButton) findViewById(R.id.filter_parking_validated_button);
        filterParkingFreeButton = (RadioButton) findViewById(R.id.filter_parking_free_button);
        filterParkingStreetButton = (RadioButton) findViewById(R.id.filter_parking_street_button);
        filterParkingAnyButton = (RadioButton) findViewById(R.id.filter_parking_any_button);
        filterMealBreakfastCheckbox = (CheckBox) findViewById(R.id.filter_breakfast_checkbox);
        filterMealLunchCheckbox = (CheckBox) findViewById(R.id.filter_lunch_checkbox);
        filterMealDinnerCheckbox = (CheckBox) findViewById(R.id.filter_dinner_checkbox);
        filterMealDeliverCheckbox = (CheckBox) findViewById(R.id.filter_delivery_checkbox);
        filterMealTakeoutCheckbox = (CheckBox) findViewById(R.id.filter_takeout_checkbox);
        filterMealCaterCheckbox = (CheckBox) findViewById(R.id.filter_cater_checkbox);
        filterAlcoholBarButton = (RadioButton) findViewById(R.id.filter_alcohol_bar_button);
        filterAlcoholBeerWineButton = (RadioButton) findViewById(R.id.filter_alcohol_beerwine_button);
        filterAlcoholByobButton = (RadioButton) findViewById(R.id.filter_alcohol_byob_button);
        filterAlcoholAnyButton = (RadioButton) findViewById(R.id.filter_alcohol_any_button);
        filterKidsGoodForCheckbox = (CheckBox) findViewById(R.id.filter_goodforkids_checkbox);
        filterKidsMenuCheckbox = (CheckBox) findViewById(R.id.filter_kidsmenu_checkbox);
        filterGroupsGoodForCheckbox = (CheckBox) findViewById(R.id.filter_goodforgroups_checkbox);
        filterAccessibleWheelchairCheckbox = (CheckBox) findViewById(R.id.filter_wheelchair_checkbox);
        filterSeatingOutdoorCheckbox = (CheckBox) findViewById(R.id.filter_outdoor_seating_checkbox);
        filterWifiCheckbox = (CheckBox) findViewById(R.id.filter_wifi_checkbox);
        filterRoomPrivateCheckbox = (CheckBox) findViewById(R.id.filter_private_room_checkbox);
        filterOptionsVegetarianCheckbox = (CheckBox) findViewById(R.id.filter_vegetarian_checkbox);
        filterOptionsVeganCheckbox = (CheckBox) findViewById(R.id.filter_vegan_checkbox);
        filterOptionsGlutenfreeCheckbox = (CheckBox) findViewById(R.id.filter_glutenfree_checkbox);
        filterOptionsLowfatCheckbox = (CheckBox) findViewById(R.id.filter_lowfat_checkbox);
        filterHealthyCheckbox = (CheckBox) findViewById(R.id.filter_healthy_checkbox);
        filterOrganicCheckbox = (CheckBox) findViewById(R.id.filter_organic_checkbox);

        mLocationExpander = (ImageButton) findViewById(R.id.location_expander);
        // Every section toggle passes its own view id to toggleExpansion, which switches on that
        // id. A new section needs both a listener here and a case there.
        mLocationExpander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpansion(mLocationExpander.getId());
            }
        });

        mNameExpander = (ImageButton) findViewById(R.id.name_expander);
        mNameExpander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpansion(mNameExpander.getId());
            }
        });

        mCuisineExpander = (ImageButton) findViewById(R.id.cuisine_expander);
        mCuisineExpander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpansion(mCuisineExpander.getId());
            }
        });

        // '1' is used to start at 1 so we can have 'Any cuisine' as the first value for the search..
        final String[] cuisineList = getResources().getStringArray(R.array.cuisines);
        // The added checkboxes appear in the same order as cuisineList from index 1, and
        // composeQuery later sends their text unchanged as cuisine values.
        for(int i=1; i < cuisineList.length; i++) {
            // Later on we will use this to iterate the array of cuisines to get ones which are 'selected'
            final CheckBox cuisine = new CheckBox(this);
            cuisine.setText(cuisineList[i]);
            mCuisineLayout.addView(cuisine);
        }

        mPriceExpander = (ImageButton) findViewById(R.id.price_expander);
        mPriceExpander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpansion(mPriceExpander.getId());
            }
        });

        mDiningOptionsExpander = (ImageButton) findViewById(R.id.dining_options_expander);
        mDiningOptionsExpander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpansion(mDiningOptionsExpander.getId());
            }
        });

        mMenuOptionsExpander = (ImageButton) findViewById(R.id.menu_options_expander);
        mMenuOptionsExpander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpansion(mMenuOptionsExpander.getId());
            }
        });

        mMealOptionsExpander = (ImageButton) findViewById(R.id.meal_options_expander);
        mMealOptionsExpander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpansion(mMealOptionsExpander.getId());
            }
        });

        mEventOptionsExpander = (ImageButton) findViewById(R.id.event_expander);
        mEventOptionsExpander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpansion(mEventOptionsExpander.getId());
            }
        });

        mAlcoholOptionsExpander = (ImageButton) findViewById(R.id.alcohol_expander);
        mAlcoholOptionsExpander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpansion(mAlcoholOptionsExpander.getId());
            }
        });

        mParkingOptionsExpander = (ImageButton) findViewById(R.id.parking_expander);
        mParkingOptionsExpander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpansion(mParkingOptionsExpander.getId());
            }
        });

        mSortByExpander = (ImageButton) findViewById(R.id.sort_expander);
        mSortByExpander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpansion(mSortByExpander.getId());
            }
        });

        mRatingExpander = (ImageButton) findViewById(R.id.rating_expander);
        mRatingExpander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpansion(mRatingExpander.getId());
            }
        });

        // Shows the address field whenever the custom-location button is checked and hides it
        // otherwise, storing the result in mCustomAddressExpanded so toggleExpansion can restore
        // it.
        mLocationChoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if(mCustomLocationButton.isChecked()) {
                    mCustomAddress.setVisibility(View.VISIBLE);
                    mCustomAddressExpanded = true;
                } else {
                    mCustomAddress.setVisibility(View.GONE);
                    mCustomAddressExpanded = false;
                }
            }
        });
        // Gives the initial focus to the location radio group rather than to one of the text
        // fields.
        mLocationChoice.requestFocus();


        // Apply validates first, then calls composeQuery. composeQuery must finish before
        // setHasFilters, because it is what recomputes mHasFilters.
        mFilterApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When validation fails, nothing is stored and the screen stays open with the
                // error shown on the address field.
                if(validateForm()) {
                    Query query = composeQuery();  // Create the query
                    // Logs the URL form of the query only when FeedMe's debug flag is on.
                    if(mFeedMe.isDebug()) Log.d("FeedMe", "Query set: " + query.toUrlQuery());
                    // Stores the query in FeedMe and then clears the results lock before the
                    // Results screen is started.
                    mFeedMe.setFactualQuery(query, true);
                    mFeedMe.setHasFilters(mHasFilters);
                    mFeedMe.setLockResults(false);

                    // Results is started on top of this activity, which is not finished, so going
                    // back returns to the same filter choices.
                    Intent intent = new Intent(Filters.this, Results.class);
                    startActivity(intent);
                }
            }
        });

        mFilterCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without building a query, so FeedMe keeps whatever query and location
                // settings it already had.
                finish();
            }
        });

        mFilterResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the widgets; FeedMe's stored query and flags change on the next
                // Apply.
                resetFilters();
            }
        });

        // The order of the sort_options entries must match the positions handled in composeQuery's
        // sort switch.
        mSortAdapter = ArrayAdapter.createFromResource(
                this, R.array.sort_options, android.R.layout.simple_spinner_item);
        mSortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSortSpinner.setAdapter(mSortAdapter);

        mPriceAdapter = ArrayAdapter.createFromResource(
                this, R.array.price_levels, android.R.layout.simple_spinner_item);
        mPriceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPriceSpinner.setAdapter(mPriceAdapter);

        mPriceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                // Above 0, for example at position 2, the min/max group is enabled, shown and set
                // to max, so a fresh price choice acts as an upper bound. At position 0 the group
                // is disabled and hidden.
                if(pos>0) {
                    int childCount = mPriceGroup.getChildCount();
                    for (int count = 0; count < childCount; count++) {
                        mPriceGroup.getChildAt(count).setEnabled(true);
                        mPriceMaxButton.setChecked(true);
                        mPriceGroup.setVisibility(View.VISIBLE);
                        mPriceMinMaxExpanded = true;
                    }
                } else {
                    // Disabled as well as hidden, so the group cannot be changed while no price is
                    // chosen.
                    int childCount = mPriceGroup.getChildCount();
                    for (int count = 0; count < childCount; count++) {
                        mPriceGroup.getChildAt(count).setEnabled(false);
                        mPriceGroup.setVisibility(View.GONE);
                        mPriceMinMaxExpanded = false;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Runs last so that the cuisine checkboxes added above are already inside the view tree
        // handed to applyCustomFont.
        View rootView = findViewById(android.R.id.content);
        mFeedMe.applyCustomFont(this, (ViewGroup)rootView);
    }

    /**
     * Gives EasyTracker this activity before fetching the tracker, then reports the screen start;
     * onStop reports the matching stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Google Analytics
        EasyTracker.getInstance().setContext(this);
        // Get tracker.
        mTracker = EasyTracker.getTracker();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        // Paired with activityStart in onStart so that the analytics session for this screen is
        // closed.
        super.onStop();
        // Stop the analytics tracking
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Each time the screen becomes visible, restores the custom location from FeedMe and decides
     * whether the Reset button is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mFeedMe.useCustomLocation()) {
            // A saved custom location counts as a filter, so the Reset button below is shown
            // whenever one is in use.
            mFeedMe.setHasFilters(true);
            mCustomAddress.setText(mFeedMe.getCustomLocation());
            mCustomAddress.setVisibility(View.VISIBLE);
            mCustomAddressExpanded = true;
            // Checking this button fires the location group listener, which shows the address
            // field and sets mCustomAddressExpanded again.
            mCustomLocationButton.setChecked(true);
        }

        // Reset is offered only when FeedMe reports active filters; otherwise it stays gone.
        if(mFeedMe.hasFilters()) {
            mFilterResetButton.setVisibility(View.VISIBLE);
        } else {
            mFilterResetButton.setVisibility(View.GONE);
        }

    }

    /** Compose the query from all of the user's provided filter options */
    private Query composeQuery() {

        // Cleared first because each Apply builds a new query; any criterion added below sets it
        // back to true.
        mHasFilters = false;
        Query query = new Query();

        mLocationCustom = mCustomLocationButton.isChecked();
        mCustomLocation = mCustomAddress.getText().toString();

        // Joins the text of every checked cuisine, each followed by a comma. For example, Thai and
        // Pizza checked gives "Thai,Pizza,".
        String cuisineSearch = "";
        for(int i=0; i < mCuisineLayout.getChildCount(); i++) {
            // Every child of mCuisineLayout is cast to CheckBox, so the layout must hold only the
            // checkboxes added in onCreate.
            final CheckBox cuisine = (CheckBox)mCuisineLayout.getChildAt(i);
            if(cuisine.isChecked()) {
                cuisineSearch = cuisineSearch + cuisine.getText().toString() + ",";
            }
        }

        // Drops the final comma, turning "Thai,Pizza," into "Thai,Pizza". With nothing checked the
        // string stays empty.
        if(cuisineSearch.contains(",")) {
            cuisineSearch = cuisineSearch.substring(0,cuisineSearch.lastIndexOf(","));
        }


        mSearchName = mNameFilter.getText().toString();
        // A position index, not a label: 0 means no price criterion.
        mPricePos = mPriceSpinner.getSelectedItemPosition();
        mPriceMax = mPriceMaxButton.isChecked();
        mSortOption = mSortSpinner.getSelectedItemPosition();

        // Check to see which rating is selected
        int ratingButton = mRatingGroup.getCheckedRadioButtonId();
        // getCheckedRadioButtonId returns -1 when nothing is checked. That value, like the
        // no-preference button, falls to the default branch and gives 0.
        switch(ratingButton) {
            case R.id.filter_rating_1_button :
                mMinRating = 1;
                break;
            case R.id.filter_rating_2_button :
                mMinRating = 2;
                break;
            case R.id.filter_rating_3_button :
                mMinRating = 3;
                break;
            case R.id.filter_rating_4_button :
                mMinRating = 4;
                break;
            case R.id.filter_rating_5_button :
                mMinRating = 5;
                break;
            default:
                mMinRating = 0;
                break;
        }



        // All option widgets are read before any criterion is built, so the fields below reflect
        // one consistent moment.
        filterPaymentCashOnly = filterPaymentCashOnlyCheckbox.isChecked();
        filterReservations = filterReservationsCheckbox.isChecked();
        filterOpen24Hours = filterOpen24HoursCheckbox.isChecked();

        filterParkingValet = filterParkingValetButton.isChecked();
        filterParkingGarage = filterParkingGarageButton.isChecked();
        filterParkingLot = filterParkingLotButton.isChecked();
        filterParkingValidated = filterParkingValidatedButton.isChecked();
        filterParkingFree = filterParkingFreeButton.isChecked();
        filterParkingStreet = filterParkingStreetButton.isChecked();
        filterParkingAny = filterParkingAnyButton.isChecked();

        filterMealLunch = filterMealLunchCheckbox.isChecked();
        filterMealBreakfast = filterMealBreakfastCheckbox.isChecked();
        filterMealDinner = filterMealDinnerCheckbox.isChecked();
        filterMealDeliver = filterMealDeliverCheckbox.isChecked();
        filterMealTakeout = filterMealTakeoutCheckbox.isChecked();
        filterMealCater = filterMealCaterCheckbox.isChecked();

        filterAlcoholBar = filterAlcoholBarButton.isChecked();
        filterAlcoholBeerWine = filterAlcoholBeerWineButton.isChecked();
        filterAlcoholByob = filterAlcoholByobButton.isChecked();
        filterAlcoholAny = filterAlcoholAnyButton.isChecked();

        filterKidsGoodFor = filterKidsGoodForCheckbox.isChecked();
        filterKidsMenu = filterKidsMenuCheckbox.isChecked();
        filterGroupsGoodFor = filterGroupsGoodForCheckbox.isChecked();
        filterAccessibleWheelchair = filterAccessibleWheelchairCheckbox.isChecked();
        filterSeatingOutdoor = filterSeatingOutdoorCheckbox.isChecked();
        filterWifi = filterWifiCheckbox.isChecked();
        filterRoomPrivate = filterRoomPrivateCheckbox.isChecked();

        filterOptionsVegetarian = filterOptionsVegetarianCheckbox.isChecked();
        filterOptionsVegan = filterOptionsVeganCheckbox.isChecked();
        filterOptionsGlutenfree = filterOptionsGlutenfreeCheckbox.isChecked();
        filterOptionsLowfat = filterOptionsLowfatCheckbox.isChecked();
        filterOptionsHealthy = filterHealthyCheckbox.isChecked();
        filterOptionsOrganic = filterOrganicCheckbox.isChecked();

        if(mFeedMe.isDebug()) Log.d("FeedMe", "cuisineSearch: " + cuisineSearch);
        // The cuisine criterion is added only when the joined list is longer than three
        // characters; "Thai" (4) passes.
        if(cuisineSearch.length()>3) {
            if(mFeedMe.isDebug()) Log.d("FeedMe", "User searching for cuisine: " + cuisineSearch);
            // Splitting on commas gives back the separate names, for example ["Thai", "Pizza"],
            // and in() matches any one of them.
            String[] cuisineSearchArray = cuisineSearch.split(",");
            query.field("cuisine").in(cuisineSearchArray);
            mHasFilters = true;
        }

        // When a price is picked, exactly one of these two branches fires. With position 2 and max
        // checked the query asks for price at most "2"; with min checked, at least "2".
        if(mPricePos>0 && mPriceMax) {
            query.field("price").lessThanOrEqual(String.valueOf(mPricePos));
            mHasFilters = true;
        }
        if(mPricePos>0 && !mPriceMax) {
            query.field("price").greaterThanOrEqual(String.valueOf(mPricePos));
            mHasFilters = true;
        }

        // Rating is compared as a number, unlike price, which is sent as a string.
        if(mMinRating>0) {
            query.field("rating").greaterThanOrEqual(mMinRating);
            mHasFilters = true;
        }

        // The name is searched only when it is longer than three characters, so "Bar" (3) is
        // ignored and "Pizza" (5) is used.
        if(mSearchName != null && mSearchName.length()>3) {
            query.field("name").search(mSearchName);
            mHasFilters = true;
        }

        // Each option flag below adds one equal(true) criterion on its field and marks the query
        // as filtered. An unchecked option adds nothing rather than a false match.
        if(filterPaymentCashOnly) {
            query.field("payment_cashonly").equal(true);
            mHasFilters = true;
        }
        if(filterReservations) {
            query.field("reservations").equal(true);
            mHasFilters = true;
        }
        if(filterOpen24Hours) {
            query.field("open_24hrs").equal(true);
            mHasFilters = true;
        }
        if(filterParkingValet) {
            query.field("parking_valet").equal(true);
            mHasFilters = true;
        }
        if(filterParkingGarage) {
            query.field("parking_garage").equal(true);
            mHasFilters = true;
        }
        if(filterParkingLot) {
            query.field("parking_lot").equal(true);
            mHasFilters = true;
        }
        if(filterParkingValidated) {
            query.field("parking_validated").equal(true);
            mHasFilters = true;
        }
        if(filterParkingFree) {
            query.field("parking_free").equal(true);
            mHasFilters = true;
        }
        if(filterParkingStreet) {
            query.field("parking_street").equal(true);
            mHasFilters = true;
        }
        // The any-parking choice uses the general parking field instead of one of the specific
        // kinds above.
        if(filterParkingAny) {
            query.field("parking").equal(true);
            mHasFilters = true;
        }
        if(filterMealBreakfast) {
            query.field("meal_breakfast").equal(true);
            mHasFilters = true;
        }
        if(filterMealLunch) {
            query.field("meal_lunch").equal(true);
            mHasFilters = true;
        }
        if(filterMealDinner) {
            query.field("meal_dinner").equal(true);
            mHasFilters = true;
        }
        if(filterMealDeliver) {
            query.field("meal_deliver").equal(true);
            mHasFilters = true;
        }
        if(filterMealTakeout) {
            query.field("meal_takeout").equal(true);
            mHasFilters = true;
        }
        if(filterMealCater) {
            query.field("meal_cater").equal(true);
            mHasFilters = true;
        }
        if(filterAlcoholBar) {
            query.field("alcohol_bar").equal(true);
            mHasFilters = true;
        }
        if(filterAlcoholBeerWine) {
            query.field("alcohol_beerwine").equal(true);
            mHasFilters = true;
        }
        if(filterAlcoholByob) {
            query.field("alcohol_byob").equal(true);
            mHasFilters = true;
        }
        // Likewise, the any-alcohol choice checks the general alcohol field.
        if(filterAlcoholAny) {
            query.field("alcohol").equal(true);
            mHasFilters = true;
        }
        if(filterKidsGoodFor) {
            query.field("kids_goodfor").equal(true);
            mHasFilters = true;
        }
        if(filterKidsMenu) {
            query.field("kids_menu").equal(true);
            mHasFilters = true;
        }
        if(filterGroupsGoodFor) {
            query.field("groups_goodfor").equal(true);
            mHasFilters = true;
        }
        if(filterAccessibleWheelchair) {
            query.field("accessible_wheelchair").equal(true);
            mHasFilters = true;
        }
        if(filterSeatingOutdoor) {
            query.field("seating_outdoor").equal(true);
            mHasFilters = true;
        }
        if(filterWifi) {
            query.field("wifi").equal(true);
            mHasFilters = true;
        }
        if(filterRoomPrivate) {
            query.field("room_private").equal(true);
            mHasFilters = true;
        }
        if(filterOptionsVegetarian) {
            query.field("options_vegetarian").equal(true);
            mHasFilters = true;
        }
        if(filterOptionsVegan) {
            query.field("options_vegan").equal(true);
            mHasFilters = true;
        }
        if(filterOptionsGlutenfree) {
            query.field("options_glutenfree").equal(true);
            mHasFilters = true;
        }
        if(filterOptionsLowfat) {
            query.field("options_lowfat").equal(true);
            mHasFilters = true;
        }

        if(filterOptionsHealthy) {
            query.field("options_healthy").equal(true);
            mHasFilters = true;
        }

        if(filterOptionsOrganic) {
            query.field("options_organic").equal(true);
            mHasFilters = true;
        }

        // Apply the user selected sort option
        switch(mSortOption) {
            // Positions follow the order of the sort_options array that onCreate sets on
            // mSortSpinner.
            case 0 :
                // Closest first
                query.sortAsc("$distance");
                break;
            case 1 :
                // Cheapest first
                query.sortAsc("price");
                break;
            case 2 :
                // Most expensive first
                query.sortDesc("price");
                break;
            // Any other position, including -1 when nothing is selected, falls back to distance
            // order.
            default :
                query.sortAsc("$distance");
                break;
        }

        // At most 30 rows are requested per query.
        query.limit(30);
        query.field("status").equal("1");  // Only get 'open' status listings

        // Pushes the location choice and the filter flag to FeedMe as a side effect, so calling
        // composeQuery changes shared state even before the query itself is stored.
        mFeedMe.setUseCustomLocation(mLocationCustom);
        mFeedMe.setCustomLocation(mCustomAddress.getText().toString());
        mFeedMe.setHasFilters(mHasFilters);

        return query;
    }

    /** Determine if the form is valid/good and can continue */
    private boolean validateForm() {
        // Only the custom address is checked. With the custom-location button on, fewer than five
        // characters (for example "1234") fails, shows the error on the field and moves focus
        // there; every other combination is valid.
        boolean bIsValid = true;

        if(mCustomLocationButton.isChecked()) {
            if(mCustomAddress.getText().toString().length()<5) {
                bIsValid = false;
                mCustomAddress.setError(getString(R.string.error_custom_address_empty));
                mCustomAddress.requestFocus();
            }
        }
        return bIsValid;
    }

    /** Reset all of the user's current filters and return to defaults */
    private void resetFilters() {
        // Reset buttons
        mCustomLocationButton.setChecked(false);
        mCustomAddress.setText("");

        // Unchecks every dynamic cuisine checkbox, using the same CheckBox cast as composeQuery.
        for(int i=0; i < mCuisineLayout.getChildCount(); i++) {
            ((CheckBox)mCuisineLayout.getChildAt(i)).setChecked(false);
        }
        mNameFilter.setText("");
        // Moving the price spinner back to position 0 lets its listener disable and hide the
        // min/max group.
        mPriceSpinner.setSelection(0);
        mSortSpinner.setSelection(0);

        // The radio buttons unchecked here are followed below by checking the no-preference
        // buttons, which leaves each group with its default choice.
        filterPaymentCashOnlyCheckbox.setChecked(false);
        filterReservationsCheckbox.setChecked(false);
        filterOpen24HoursCheckbox.setChecked(false);
        filterParkingValetButton.setChecked(false);
        filterParkingGarageButton.setChecked(false);
        filterParkingLotButton.setChecked(false);
        filterParkingValidatedButton.setChecked(false);
        filterParkingFreeButton.setChecked(false);
        filterParkingStreetButton.setChecked(false);
        filterParkingAnyButton.setChecked(false);
        filterMealLunchCheckbox.setChecked(false);
        filterMealBreakfastCheckbox.setChecked(false);
        filterMealDinnerCheckbox.setChecked(false);
        filterMealDeliverCheckbox.setChecked(false);
        filterMealTakeoutCheckbox.setChecked(false);
        filterMealCaterCheckbox.setChecked(false);
        filterAlcoholBarButton.setChecked(false);
        filterAlcoholBeerWineButton.setChecked(false);
        filterAlcoholByobButton.setChecked(false);
        filterAlcoholAnyButton.setChecked(false);
        filterKidsGoodForCheckbox.setChecked(false);
        filterKidsMenuCheckbox.setChecked(false);
        filterGroupsGoodForCheckbox.setChecked(false);
        filterAccessibleWheelchairCheckbox.setChecked(false);
        filterSeatingOutdoorCheckbox.setChecked(false);
        filterWifiCheckbox.setChecked(false);
        filterRoomPrivateCheckbox.setChecked(false);
        filterOptionsVegetarianCheckbox.setChecked(false);
        filterOptionsVeganCheckbox.setChecked(false);
        filterOptionsGlutenfreeCheckbox.setChecked(false);
        filterOptionsLowfatCheckbox.setChecked(false);
        filterHealthyCheckbox.setChecked(false);
        filterOrganicCheckbox.setChecked(false);

        // Checking current location fires the location group listener, which hides the address
        // field and clears mCustomAddressExpanded.
        RadioButton location = (RadioButton)findViewById(R.id.filter_current_location);
        location.setChecked(true);

        RadioButton alcohol = (RadioButton)findViewById(R.id.filter_alcohol_nopref_button);
        alcohol.setChecked(true);

        RadioButton parking = (RadioButton)findViewById(R.id.filter_parking_nopref_button);
        parking.setChecked(true);

        // The no-preference rating button maps to 0 in composeQuery's rating switch, so no rating
        // criterion is sent.
        RadioButton rating = (RadioButton)findViewById(R.id.filter_rating_no_pref_button);
        rating.setChecked(true);

        // Hidden right away. FeedMe's has-filters flag keeps its old value until the next Apply,
        // and onResume decides visibility from that flag.
        mFilterResetButton.setVisibility(View.GONE);
    }

    /** Method to toggle the expansion of a given filter category on the screen to get max. amount of viewable options */
    @SuppressLint("NewApi")
    private void toggleExpansion(int expanderId) {
        // Flips one section by view id. Collapsing sets the green background and open icon and
        // hides the section's views; expanding sets the grey background and close icon and shows
        // them again. Ids with no case do nothing.
        final int version = Build.VERSION.SDK_INT;
        switch(expanderId) {
            case R.id.location_expander :
                if(mLocationExpanded) {
                    // setBackground exists from Jelly Bean (API 16) on; older releases use
                    // setBackgroundDrawable, which is why the method carries SuppressLint.
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mLocationExpander.setBackground(getResources().getDrawable(R.drawable.green_button));
                    } else {
                        mLocationExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
                    }
                    mLocationExpander.setImageResource(R.drawable.feedme_toggle_open);
                    findViewById(R.id.filter_location_source).setVisibility(View.GONE);
                    // The address field is hidden together with its section, but below it is
                    // restored only when mCustomAddressExpanded is set.
                    findViewById(R.id.filter_postal_address).setVisibility(View.GONE);
                    mLocationExpanded = false;
                } else {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mLocationExpander.setBackground(getResources().getDrawable(R.drawable.grey_button));
                    } else {
                        mLocationExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_button));
                    }
                    mLocationExpander.setImageResource(R.drawable.feedme_toggle_close);
                    findViewById(R.id.filter_location_source).setVisibility(View.VISIBLE);
                    if(mCustomAddressExpanded) findViewById(R.id.filter_postal_address).setVisibility(View.VISIBLE);
                    // The location section starts expanded (mLocationExpanded is initialised
                    // true), so its first click collapses it; every other section's first click
                    // expands it.
                    mLocationExpanded = true;
                }
                break;
            case R.id.name_expander :
                // Toggles only the name text field.
                if(mNameExpanded) {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mNameExpander.setBackground(getResources().getDrawable(R.drawable.green_button));
                    } else {
                        mNameExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
                    }
                    mNameExpander.setImageResource(R.drawable.feedme_toggle_open);
                    findViewById(R.id.filter_name).setVisibility(View.GONE);
                    mNameExpanded = false;
                } else {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mNameExpander.setBackground(getResources().getDrawable(R.drawable.grey_button));
                    } else {
                        mNameExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_button));
                    }
                    mNameExpander.setImageResource(R.drawable.feedme_toggle_close);
                    findViewById(R.id.filter_name).setVisibility(View.VISIBLE);
                    mNameExpanded = true;
                }
                break;
            case R.id.cuisine_expander :
                // Toggles the whole layout that holds the dynamic cuisine checkboxes.
                if(mCuisineExpanded) {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mCuisineExpander.setBackground(getResources().getDrawable(R.drawable.green_button));
                    } else {
                        mCuisineExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
                    }
                    mCuisineExpander.setImageResource(R.drawable.feedme_toggle_open);
                    findViewById(R.id.filter_cuisine_layout).setVisibility(View.GONE);
                    mCuisineExpanded = false;
                } else {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mCuisineExpander.setBackground(getResources().getDrawable(R.drawable.grey_button));
                    } else {
                        mCuisineExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_button));
                    }

                    mCuisineExpander.setImageResource(R.drawable.feedme_toggle_close);
                    findViewById(R.id.filter_cuisine_layout).setVisibility(View.VISIBLE);
                    mCuisineExpanded = true;
                }
                break;
            case R.id.price_expander :
                if(mPriceExpanded) {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mPriceExpander.setBackground(getResources().getDrawable(R.drawable.green_button));
                    } else {
                        mPriceExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
                    }
                    mPriceExpander.setImageResource(R.drawable.feedme_toggle_open);
                    findViewById(R.id.filter_price_spinner).setVisibility(View.GONE);
                    // The min/max group is hidden along with the spinner and returns only if a
                    // price above position 0 has been picked, as tracked by mPriceMinMaxExpanded.
                    mPriceGroup.setVisibility(View.GONE);
                    mPriceExpanded = false;
                } else {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mPriceExpander.setBackground(getResources().getDrawable(R.drawable.grey_button));
                    } else {
                        mPriceExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_button));
                    }
                    mPriceExpander.setImageResource(R.drawable.feedme_toggle_close);
                    findViewById(R.id.filter_price_spinner).setVisibility(View.VISIBLE);
                    if(mPriceMinMaxExpanded) mPriceGroup.setVisibility(View.VISIBLE);
                    mPriceExpanded = true;
                }
                break;
            case R.id.rating_expander :
                // The rating group is toggled through its field reference rather than a fresh
                // lookup.
                if(mRatingExpanded) {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mRatingExpander.setBackground(getResources().getDrawable(R.drawable.green_button));
                    } else {
                        mRatingExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
                    }
                    mRatingExpander.setImageResource(R.drawable.feedme_toggle_open);
                    mRatingGroup.setVisibility(View.GONE);
                    mRatingExpanded = false;
                } else {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mRatingExpander.setBackground(getResources().getDrawable(R.drawable.grey_button));
                    } else {
                        mRatingExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_button));
                    }
                    mRatingExpander.setImageResource(R.drawable.feedme_toggle_close);
                    mRatingGroup.setVisibility(View.VISIBLE);
                    mRatingExpanded = true;
                }
                break;
            case R.id.dining_options_expander :
                // Each remaining case toggles a single layout or radio group found by its own id,
                // with the same background and icon swap.
                if(mDiningOptionsExpanded) {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mDiningOptionsExpander.setBackground(getResources().getDrawable(R.drawable.green_button));
                    } else {
                        mDiningOptionsExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
                    }
                    mDiningOptionsExpander.setImageResource(R.drawable.feedme_toggle_open);
                    findViewById(R.id.filter_dining_options_layout).setVisibility(View.GONE);
                    mDiningOptionsExpanded = false;
                } else {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mDiningOptionsExpander.setBackground(getResources().getDrawable(R.drawable.grey_button));
                    } else {
                        mDiningOptionsExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_button));
                    }
                    mDiningOptionsExpander.setImageResource(R.drawable.feedme_toggle_close);
                    findViewById(R.id.filter_dining_options_layout).setVisibility(View.VISIBLE);
                    mDiningOptionsExpanded = true;
                }
                break;
            case R.id.menu_options_expander :
                if(mMenuOptionsExpanded) {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mMenuOptionsExpander.setBackground(getResources().getDrawable(R.drawable.green_button));
                    } else {
                        mMenuOptionsExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
                    }
                    mMenuOptionsExpander.setImageResource(R.drawable.feedme_toggle_open);
                    findViewById(R.id.filter_menu_options_layout).setVisibility(View.GONE);
                    mMenuOptionsExpanded = false;
                } else {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mMenuOptionsExpander.setBackground(getResources().getDrawable(R.drawable.grey_button));
                    } else {
                        mMenuOptionsExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_button));
                    }
                    mMenuOptionsExpander.setImageResource(R.drawable.feedme_toggle_close);
                    findViewById(R.id.filter_menu_options_layout).setVisibility(View.VISIBLE);
                    mMenuOptionsExpanded = true;
                }
                break;
            case R.id.meal_options_expander :
                if(mMealOptionsExpanded) {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mMealOptionsExpander.setBackground(getResources().getDrawable(R.drawable.green_button));
                    } else {
                        mMealOptionsExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
                    }
                    mMealOptionsExpander.setImageResource(R.drawable.feedme_toggle_open);
                    findViewById(R.id.filter_meal_options_layout).setVisibility(View.GONE);
                    mMealOptionsExpanded = false;
                } else {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mMealOptionsExpander.setBackground(getResources().getDrawable(R.drawable.grey_button));
                    } else {
                        mMealOptionsExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_button));
                    }
                    mMealOptionsExpander.setImageResource(R.drawable.feedme_toggle_close);
                    findViewById(R.id.filter_meal_options_layout).setVisibility(View.VISIBLE);
                    mMealOptionsExpanded = true;
                }
                break;
            case R.id.event_expander :
                if(mEventOptionsExpanded) {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mEventOptionsExpander.setBackground(getResources().getDrawable(R.drawable.green_button));
                    } else {
                        mEventOptionsExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
                    }
                    mEventOptionsExpander.setImageResource(R.drawable.feedme_toggle_open);
                    findViewById(R.id.filter_event_options_layout).setVisibility(View.GONE);
                    mEventOptionsExpanded = false;
                } else {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mEventOptionsExpander.setBackground(getResources().getDrawable(R.drawable.grey_button));
                    } else {
                        mEventOptionsExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_button));
                    }
                    mEventOptionsExpander.setImageResource(R.drawable.feedme_toggle_close);
                    findViewById(R.id.filter_event_options_layout).setVisibility(View.VISIBLE);
                    mEventOptionsExpanded = true;
                }
                break;
            case R.id.alcohol_expander :
                if(mAlcoholOptionsExpanded) {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mAlcoholOptionsExpander.setBackground(getResources().getDrawable(R.drawable.green_button));
                    } else {
                        mAlcoholOptionsExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
                    }
                    mAlcoholOptionsExpander.setImageResource(R.drawable.feedme_toggle_open);
                    findViewById(R.id.filter_alcohol_options_group).setVisibility(View.GONE);
                    mAlcoholOptionsExpanded = false;
                } else {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mAlcoholOptionsExpander.setBackground(getResources().getDrawable(R.drawable.grey_button));
                    } else {
                        mAlcoholOptionsExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_button));
                    }
                    mAlcoholOptionsExpander.setImageResource(R.drawable.feedme_toggle_close);
                    findViewById(R.id.filter_alcohol_options_group).setVisibility(View.VISIBLE);
                    mAlcoholOptionsExpanded = true;
                }
                break;
            case R.id.parking_expander :
                // Parking and alcohol toggle their whole radio groups, including the no-preference
                // buttons.
                if(mParkingOptionsExpanded) {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mParkingOptionsExpander.setBackground(getResources().getDrawable(R.drawable.green_button));
                    } else {
                        mParkingOptionsExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
                    }
                    mParkingOptionsExpander.setImageResource(R.drawable.feedme_toggle_open);
                    findViewById(R.id.filter_parking_options_group).setVisibility(View.GONE);
                    mParkingOptionsExpanded = false;
                } else {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mParkingOptionsExpander.setBackground(getResources().getDrawable(R.drawable.grey_button));
                    } else {
                        mParkingOptionsExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_button));
                    }
                    mParkingOptionsExpander.setImageResource(R.drawable.feedme_toggle_close);
                    findViewById(R.id.filter_parking_options_group).setVisibility(View.VISIBLE);
                    mParkingOptionsExpanded = true;
                }
                break;
            case R.id.sort_expander :
                // Toggles the sort spinner; its selection is kept while hidden and is still read
                // by composeQuery.
                if(mSortByExpanded) {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mSortByExpander.setBackground(getResources().getDrawable(R.drawable.green_button));
                    } else {
                        mSortByExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
                    }
                    mSortByExpander.setImageResource(R.drawable.feedme_toggle_open);
                    findViewById(R.id.filter_sort_spinner).setVisibility(View.GONE);
                    mSortByExpanded = false;
                } else {
                    if(version >= Build.VERSION_CODES.JELLY_BEAN) {
                        mSortByExpander.setBackground(getResources().getDrawable(R.drawable.grey_button));
                    } else {
                        mSortByExpander.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_button));
                    }
                    mSortByExpander.setImageResource(R.drawable.feedme_toggle_close);
                    findViewById(R.id.filter_sort_spinner).setVisibility(View.VISIBLE);
                    mSortByExpanded = true;
                }
                break;

        }

    }

    /** We add this to allow the image in the background to be dynamically generated and presented based on the screen resolution */
    @SuppressLint("NewApi")
    private void setBackground() {
        // Picks the backdrop. On API 10 or later, with a maximum heap of at least 25165824 bytes
        // (24 × 1024 × 1024) and both screen sides at most 5000 pixels, it shows a bitmap that
        // FeedMe generates for the screen size; otherwise, or if that throws, it uses the tiled
        // drawable.
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth;
        int screenHeight;
        // Display.getSize arrived in API 13; earlier releases report the size through getWidth and
        // getHeight.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        } else {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }

        // Only use the generated background when the device has enough heap and a screen within the size limits
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && Runtime.getRuntime().maxMemory() >= 25165824L  && screenWidth<=5000 && screenHeight<=5000) {
            // First check to see if image is already created before needlessly re-creating..
            try {
                // Reuses FeedMe's cached bitmap when it was made for the same width. Only width is
                // compared, so a change in height alone still reuses it.
                if(mFeedMe.getBackgroundWidth() == screenWidth && mFeedMe.useBackgroundImage()) {
                    ((ImageView)findViewById(R.id.filters_background)).setImageDrawable(new BitmapDrawable(getResources(), mFeedMe.getBackground()));
                } else {
                    // Regenerates at the current size, then shows the bitmap only if FeedMe now
                    // reports a matching width and background use; otherwise the ImageView is left
                    // unchanged.
                    mFeedMe.generateBackground(screenWidth, screenHeight);
                    if(mFeedMe.getBackgroundWidth() == screenWidth && mFeedMe.useBackgroundImage()) ((ImageView)findViewById(R.id.filters_background)).setImageDrawable(new BitmapDrawable(getResources(), mFeedMe.getBackground()));
                }
            } catch (Exception e) {
                // If the background fails to be displayed, fall back to the tiled background
                ((ImageView)findViewById(R.id.filters_background)).setImageDrawable(getResources().getDrawable(R.drawable.background_tiles));
            }
        } else {
            // This branch sets the tiles as the view's background, whereas the failure path above
            // sets them as the ImageView's image.
            View bg = findViewById(R.id.filters_background);
            bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_tiles));
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the backdrop when a configuration change reaches this activity without
        // recreating it, for example on rotation, because the width and height it was sized for
        // have changed.
        if(mFeedMe.isDebug()) Log.d("FeedMe", "onConfigurationChanged() Called");
        super.onConfigurationChanged(newConfig);
        setBackground();
    }

}
