/*
 * Shows a dialog for picking a country, a state and a free-text city, and writes the chosen
 * location as one line into a bound text field. Callers chain bindListeners, bindUser,
 * setLocationData and the listener setters. Tapping or focusing the bound field shows the dialog.
 * Confirming builds a LocationData, formats it into that field through updateView, hands it to the
 * OnLocationChosen callback and dismisses. Two selection listeners keep the spinners consistent:
 * picking a country other than United States resets the state to position 0, and picking a state
 * other than position 0 switches the country to United States.
 */
package com.tellatro.under30.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.model.User;
import com.tellatro.under30.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocationChooser extends Dialog {

    /**
     * Mutable holder for one chosen location; the no-argument form starts every part as an empty
     * string rather than null.
     */
    public static class LocationData {
        public String locationCountry;
        public String locationState;
        public String locationCity;

        public LocationData() {
            this("", "", "");
        }

        public LocationData(String country, String state, String city) {
            this.locationCountry = country;
            this.locationState = state;
            this.locationCity = city;
        }
    }

    /**
     * Receives the location built from the spinners and the city field when the user confirms.
     */
    public interface OnLocationChosen {
        public void onLocationChosen(LocationData loc);
    }

    /**
     * getCountries always puts United States at index 0, so this position identifies it in the
     * country spinner.
     */
    private static final int COUNTRY_UNITED_STATES = 0;
    /**
     * Position in the states spinner that may go with a country other than United States; both
     * selection listeners rely on it.
     */
    private static final int STATE_NA_INTL = 0;

    private LocationData locationData;
    /**
     * Read only by updateView when it gets null data, which is the display() path.
     */
    private User user;

    private Button confirm;
    private Button cancel;

    private View.OnClickListener cancelListener;
    private OnLocationChosen confirmListener;

    private Spinner states;
    private Spinner countries;
    private EditText city;
    /**
     * Target of updateView, set only by bindListeners, so bindListeners must run before confirm or
     * display.
     */
    private EditText chooserButton;

    public LocationChooser(Context context) {
        super(context);

        setContentView(R.layout.dialog_choose_location);

        states = (Spinner) findViewById(R.id.location_dialog_state_spinner);
        city = (EditText) findViewById(R.id.location_dialog_city);
        countries = (Spinner) findViewById(R.id.location_dialog_country_spinner);
        confirm = (Button) findViewById(R.id.location_dialog_confirm);
        cancel = (Button) findViewById(R.id.location_dialog_cancel);

        setTitle("Location");

        setupButtons();

        // Both spinners need adapters before the selections below and before setSelectedItem casts
        // their adapters.
        createSpinner(states, getStates());
        createSpinner(countries, getCountries());
        // Starts on the first state after position 0, while the country spinner stays at position
        // 0, United States, so the pair already agrees.
        states.setSelection(STATE_NA_INTL + 1);

        countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any other country forces the state back to position 0; that selection reaches
                // the states listener as position 0, which does nothing, so the listeners do not
                // bounce.
                if(position != COUNTRY_UNITED_STATES) {
                    states.setSelection(STATE_NA_INTL);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no-op
            }
        });

        states.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any state other than position 0 forces United States; the country listener then
                // sees position 0 and leaves the state alone.
                if(position != STATE_NA_INTL) {
                    countries.setSelection(COUNTRY_UNITED_STATES);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no-op
            }
        });
    }

    /**
     * Static factory with the same effect as the constructor.
     */
    public static LocationChooser createChooser(Context context) {
        LocationChooser dialog = new LocationChooser(context);
        return dialog;
    }

    private void createSpinner(Spinner spinner, List<String> objects) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_list_item_1, objects);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Selects the row whose adapter entry equals the text, found through ArrayAdapter.getPosition,
     * so the text must match an entry exactly.
     */
    private void setSelectedItem(Spinner spinner, String text) {
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
        spinner.setSelection(adapter.getPosition(text));
    }

    private void setupButtons() {
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built from the live widgets rather than locationData, so edits made in the
                // dialog are what get reported.
                LocationData data = new LocationData();

                data.locationCountry = (String) countries.getSelectedItem();
                data.locationState= (String) states.getSelectedItem();
                data.locationCity= city.getText().toString();

                // Formats the bound field before notifying; confirmListener must have been set
                // through setOnLocationChosen.
                updateView(data, user);
                confirmListener.onLocationChosen(data);
                dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel callback is optional; the dialog is dismissed either way.
                if(cancelListener != null) {
                    cancelListener.onClick(v);
                }
                dismiss();
            }
        });
    }

    /**
     * Builds "city, state", or "city, country" when the state is N/A Int'l. Austin with Texas
     * gives "Austin, Texas", Paris with N/A Int'l and France gives "Paris, France", and an empty
     * city with Texas gives "Texas". Null data reads the bound user, each null part becoming
     * empty; an empty result leaves the field text unchanged.
     */
    private void updateView(LocationData data, User user) {
        String city = "";
        String state = "";
        String country = "";
        if (data == null) {
            if (user.getLocationCity() != null) city = user.getLocationCity();
            if (user.getLocationState() != null) state = user.getLocationState();
            if (user.getLocationCountry() != null) country = user.getLocationCountry();
        }
        else {
            city = data.locationCity;
            state = data.locationState;
            country = data.locationCountry;
        }

        // Manage commas.
        if (!city.isEmpty()) city += ", ";

        String location = "";
        // The match ignores case, so any casing of this label switches the output to the country.
        if (state.equalsIgnoreCase("N/A Int\'l")) {
            location = city + country;
        }
        else {
            location = city + state;
        }

        if (!location.isEmpty()) {
            chooserButton.setText(location);
        }
    }

    /**
     * Makes both a tap and gaining focus open the dialog, each also sending a tap event with the
     * field hint and current text to the default tracker.
     */
    public LocationChooser bindListeners(EditText cell) {
        final EditText button = cell;
        chooserButton = button;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show();
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("My Profile: " + button.getHint() + " Cell", "Tap", button.getText().toString()));
            }
        });

        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    show();
                    ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("My Profile: " + button.getHint() + " Cell", "Tap", button.getText().toString()));
                }
            }
        });

        return this;
    }

    public LocationChooser bindUser(User user) {
        this.user = user;
        return this;
    }

    /**
     * Writes the bound user's saved location into the bound field without showing the dialog;
     * bindUser and bindListeners must come first.
     */
    public void display() {
        updateView(null, user);
    }

    /**
     * Collects the display country names of the available locales, skipping blanks, repeats and
     * United States, sorts them, then inserts United States at index 0 to match
     * COUNTRY_UNITED_STATES. The names follow the default locale, and the returned list cannot be
     * modified.
     */
    public List<String> getCountries() {
        Locale[] locales = Locale.getAvailableLocales();
        ArrayList<String> countries = new ArrayList<>();

        for(Locale loc : locales) {
            String country = loc.getDisplayCountry();
            if(country.trim().length() > 0 && !countries.contains(country) &&
                    !country.equalsIgnoreCase("United States")) {
                countries.add(country);
            }
        }

        Collections.sort(countries);
        countries.add(0, "United States");

        return Collections.unmodifiableList(countries);
    }

    public List<String> getStates() {
        Resources resources = getContext().getResources();
        return Collections.unmodifiableList(Arrays.asList(resources.getStringArray(R.array.states)));
    }

    /**
     * Prefills the city text and selects the state and country rows whose text equals the given
     * values.
     */
    public LocationChooser setLocationData(LocationData loc) {
        locationData = loc;

        city.setText(loc.locationCity);
        setSelectedItem(states, locationData.locationState);
        setSelectedItem(countries, locationData.locationCountry);

        return this;
    }

    public LocationChooser setOnCancelDialog(View.OnClickListener onClick) {
        cancelListener = onClick;
        return this;
    }

    public LocationChooser setOnLocationChosen(OnLocationChosen onChosen) {
        confirmListener = onChosen;
        return this;
    }

    /**
     * Returns this so the title can be set in a chain; the constructor's setTitle call also goes
     * through here.
     */
    public LocationChooser setTitle(String title) {
        super.setTitle(title);
        return this;
    }

}
