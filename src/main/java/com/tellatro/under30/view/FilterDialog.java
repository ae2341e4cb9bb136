/*
 * Dialog that lets the user pick an industry, a badge and a city, then posts the combination to
 * the application bus as a DirectoryFragment.QueryState. onCreateView inflates the layout, and
 * initViews finds the views and wires them up: the location field always, the industry and badge
 * pickers only when their Realm feature flags allow, and the two buttons. Each picker opens a
 * DialogSpinner whose overridden sendEvent stores the choice in the industry, badge and year
 * fields rather than posting it. The apply button then reads those fields, plus the location from
 * the autocomplete, to build a single CategoryFilter.
 */
package com.tellatro.under30.view;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.MainActivity;
import com.tellatro.under30.adapter.DirectoryFilter;
import com.tellatro.under30.adapter.PlaceAutocompleteAdapter;
import com.tellatro.under30.fragment.DirectoryFragment;
import com.tellatro.under30.model.FeatureFlags;
import com.tellatro.under30.model.Location;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;

import java.util.List;

public class FilterDialog extends DialogFragment {
    private LinearLayout industryLayout;
    private LinearLayout badgeLayout;
    private LinearLayout locationLayout;
    private Button cancelButton;
    private Button applyFilterButton;
    private Button industryButton;
    private Button badgeButton;
    private AutoCompleteTextView locationAutocomplete;
    private TextView industryLabel;
    private TextView badgeLabel;
    private TextView locationLabel;
    /**
     * Choices gathered by the pickers; industry and badge stay null and year stays 0 until a pick
     * sets them. Nothing clears them, so a later pick overwrites but never removes an earlier one.
     */
    private String industry;
    private String badge;
    /**
     * Set only when a location suggestion is clicked; editing the text afterwards does not reset
     * it.
     */
    private Location location;
    /**
     * Created in bindLocationAutocomplete and read on suggestion clicks to turn the clicked
     * position back into a prediction.
     */
    private PlaceAutocompleteAdapter mAdapter;
    /**
     * Applied only while the badge is 30 under 30; picking another badge later leaves this value
     * in place, but it is then not sent.
     */
    private int year;

    /**
     * Shows the badge picker only when a FeatureFlags row exists and allows the badges filter;
     * otherwise the badge section keeps the visibility set in the layout.
     */
    private void badgesFeatureFlag() {
        FeatureFlags featureFlags = ForbesApplication.getRealm().where(FeatureFlags.class).findFirst();
        if (featureFlags != null && featureFlags.isMemberDirectoryBadgesFilterButton())
            bindBadgeSpinner();
    }

    /**
     * Each click builds a fresh CategoryFilter and sets only the parts that were chosen; an empty
     * industry or badge, or a null location, is left out.
     */
    private void bindApplyFilterButton() {
        applyFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DirectoryFilter.CategoryFilter filter = new DirectoryFilter.CategoryFilter();
                if (!TextUtils.isEmpty(industry))
                    filter.setCategory(industry);
                if (!TextUtils.isEmpty(badge)) {
                    filter.setBadge(badge);

                    // The year goes with the badge only for 30 under 30, matched
                    // case-insensitively; any other badge is sent with no year.
                    if (badge.equalsIgnoreCase("30 under 30"))
                        filter.setYear(year);
                }

                if (location != null)
                    filter.setLocation(location);

                // The bus is called before cancel(), so subscribers get the filter while the
                // dialog is still open.
                ForbesApplication.getBus().post(new DirectoryFragment.QueryState(filter));
                getDialog().cancel();

            }
        });
    }

    /**
     * Reveals the badge section. On each click it builds a new DialogSpinner over the BADGES list
     * and opens its dialog directly through performClick; that spinner is never added to a layout.
     */
    private void bindBadgeSpinner() {
        badgeLayout.setVisibility(View.VISIBLE);
        badgeLabel.setVisibility(View.VISIBLE);

        badgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogSpinner dialogSpinner = new DialogSpinner(getActivity()) {

                    protected void sendEvent(int which) {
                        DirectoryFilter.CategoryFilter state = DirectoryFilter.getCategoryByIndexAndType(which, DirectoryFilter.FilterType.BADGES);
                        // The state comes from the BADGES lookup, but its type is still checked.
                        // 30 under 30 also records the year and shows it on the button as "30
                        // under 30 - year". Other badges record only the name, and any other type
                        // is stored as an industry.
                        if (state.getType() == DirectoryFilter.FilterType.BADGES && state.getBadge().equalsIgnoreCase("30 under 30")) {
                            badgeButton.setText(state.getBadge() + " - " + state.getYear());
                            badge = state.getBadge();
                            year = state.getYear();
                        } else if (state.getType() == DirectoryFilter.FilterType.BADGES) {
                            badgeButton.setText(state.getBadge());
                            badge = state.getBadge();
                        } else {
                            badgeButton.setText(state.getCategory());
                            industry = state.getCategory();
                        }
                    }
                };
                // This list's order must match getCategoryByIndexAndType for BADGES, because the
                // dialog position comes back to sendEvent as the index.
                final List<DirectoryFilter.CategoryFilter> badges = DirectoryFilter.getCategoriesByType(DirectoryFilter.FilterType.BADGES);
                ArrayAdapter<DirectoryFilter.CategoryFilter> adapter = new ArrayAdapter<DirectoryFilter.CategoryFilter>
                        (getActivity(), android.R.layout.simple_spinner_dropdown_item, badges);
                dialogSpinner.setAdapter(adapter);
                dialogSpinner.performClick();
            }
        });
    }

    /**
     * Closes the dialog without posting anything to the bus.
     */
    private void bindCancelButton() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });
    }

    /**
     * Works like the badge picker but over the INDUSTRY list; a choice only updates the button
     * text and the industry field.
     */
    private void bindIndustrySpinner() {
        industryLayout.setVisibility(View.VISIBLE);
        industryLabel.setVisibility(View.VISIBLE);

        industryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogSpinner dialogSpinner = new DialogSpinner(getActivity()) {

                    protected void sendEvent(int which) {
                        DirectoryFilter.CategoryFilter state = DirectoryFilter.getCategoryByIndexAndType(which, DirectoryFilter.FilterType.INDUSTRY);
                        industryButton.setText(state.getCategory());
                        industry = state.getCategory();
                    }
                };
                final List<DirectoryFilter.CategoryFilter> categories = DirectoryFilter.getCategoriesByType(DirectoryFilter.FilterType.INDUSTRY);
                ArrayAdapter<DirectoryFilter.CategoryFilter> adapter = new ArrayAdapter<DirectoryFilter.CategoryFilter>
                        (getActivity(), android.R.layout.simple_spinner_dropdown_item, categories);
                dialogSpinner.setAdapter(adapter);
                dialogSpinner.performClick();
            }
        });
    }

    /**
     * Reveals the location section and backs the field with a PlaceAutocompleteAdapter limited to
     * cities. The adapter needs the hosting activity to be a MainActivity for its Google API
     * client, or the cast throws.
     */
    private void bindLocationAutocomplete() {
        locationLayout.setVisibility(View.VISIBLE);
        locationLabel.setVisibility(View.VISIBLE);

        AutocompleteFilter cityFilter = new AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES).build();

        mAdapter = new PlaceAutocompleteAdapter(getActivity(), ((MainActivity) getActivity())
                .getGoogleApiClient(), null, cityFilter);

        locationAutocomplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (locationAutocomplete.getLayout() == null) {
                    return;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Set up the adapter that will retrieve suggestions from the Places Geo Data API that cover
        // the entire world.
        locationAutocomplete.setAdapter(mAdapter);
        locationAutocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position,
                                    final long id) {
                // Each click replaces location with a new object, built by splitting the
                // suggestion's full text on a comma followed by a space.
                final AutocompletePrediction item = mAdapter.getItem(position);
                location = new Location();
                String[] vals = item.getFullText(PlaceAutocompleteAdapter.STYLE_BOLD).toString().split(", ");
                // Three parts, as in "A, B, C", fill city, state and country; two parts fill city
                // and country. Any other count leaves an empty Location, which is non-null and so
                // is still sent by the apply button.
                if (vals.length == 3) {
                    location.setCity(vals[0]);
                    location.setState(vals[1]);
                    location.setCountry(vals[2]);
                }

                if (vals.length == 2) {
                    location.setCity(vals[0]);
                    location.setCountry(vals[1]);
                }
            }
        });
    }

    /**
     * Shows the industry picker only when a FeatureFlags row exists and allows directory
     * categories.
     */
    private void industryFeatureFlag() {
        FeatureFlags featureFlags = ForbesApplication.getRealm().where(FeatureFlags.class).findFirst();
        if (featureFlags != null && featureFlags.isMemberDirectoryCategory())
            bindIndustrySpinner();
    }

    /**
     * Every view lookup must come first, because each bind method below uses these fields and
     * would hit null otherwise.
     */
    private void initViews(View v) {
        cancelButton = (Button) v.findViewById(R.id.directory_filter_cancel_button);
        applyFilterButton = (Button) v.findViewById(R.id.directory_apply_filter_button);
        industryButton = (Button) v.findViewById(R.id.directory_filter_industry_title);
        industryLayout = (LinearLayout) v.findViewById(R.id.directory_filter_industry_layout);
        industryLabel = (TextView) v.findViewById(R.id.directory_filter_industry_header);

        badgeButton = (Button) v.findViewById(R.id.directory_filter_badge_title);
        badgeLayout = (LinearLayout) v.findViewById(R.id.directory_filter_badge_layout);
        badgeLabel = (TextView) v.findViewById(R.id.directory_filter_badge_header);

        locationAutocomplete = (AutoCompleteTextView) v.findViewById(R.id.directory_filter_location_autocomplete);
        locationLayout = (LinearLayout) v.findViewById(R.id.directory_filter_location_layout);
        locationLabel = (TextView) v.findViewById(R.id.directory_filter_location_header);

        bindLocationAutocomplete();
        industryFeatureFlag();
        badgesFeatureFlag();
        bindCancelButton();
        bindApplyFilterButton();
    }

    /**
     * Create a new instance of FilterDialog, providing "num"
     * as an argument.
     */
    public static FilterDialog newInstance(int num) {
        FilterDialog f = new FilterDialog();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, with a Holo light theme that appears as a dialog on large screens and
        // fills the screen on smaller ones.
        int style = DialogFragment.STYLE_NO_TITLE, theme = android.R.style.Theme_Holo_Light_DialogWhenLarge;
        setStyle(style, theme);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Black at alpha 220 of 255, about 86 percent opaque, behind the inflated content.
        Drawable draw = new ColorDrawable(Color.BLACK);
        draw.setAlpha(220);
        // getDialog() is non-null only when the fragment is shown as a dialog; shown as a plain
        // fragment, this line would throw.
        getDialog().getWindow().setBackgroundDrawable(draw);
        View v = inflater.inflate(R.layout.fragment_filter_dialog, container, false);
        initViews(v);
        return v;
    }
}
