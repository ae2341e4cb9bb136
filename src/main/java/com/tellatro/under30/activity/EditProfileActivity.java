/*
 * Lets the signed-in user edit their profile. onCreate loads the user from the server, writes it
 * into Realm and fills every field, spinner and chooser from that copy. Save from the menu runs
 * setValues, which copies the widgets back into currentUser and starts the Validator. Its
 * success() callback first uploads a newly picked picture when one is pending, then sends
 * currentUser to the server through saveUser. The static orgEditText, workExperiences and
 * currentUser are shared with the static addWorkExperience, which needs onCreate to have found the
 * views and a user first.
 */
package com.tellatro.under30.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.adapter.PlaceAutocompleteAdapter;
import com.tellatro.under30.event.RefreshFeedEvent;
import com.tellatro.under30.event.RefreshMemberProfileEvent;
import com.tellatro.under30.fragment.DialogWorkExperience;
import com.tellatro.under30.media.ImageTasks;
import com.tellatro.under30.media.MediaCreator;
import com.tellatro.under30.media.UploadAssetTask;
import com.tellatro.under30.model.Category;
import com.tellatro.under30.model.FeatureFlags;
import com.tellatro.under30.model.Interest;
import com.tellatro.under30.model.Location;
import com.tellatro.under30.model.Media;
import com.tellatro.under30.model.SocialMediaToken;
import com.tellatro.under30.model.User;
import com.tellatro.under30.model.WorkExperience;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.utils.Validator;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Places;

import io.realm.RealmList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as its own click and focus listener for analytics, as the media listener for the photo
 * picker, as the Validator listener that decides whether a save goes ahead, and as the Places
 * connection callback, whose two methods do nothing.
 */
public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnFocusChangeListener, MediaCreator.OnMediaCreated, Validator.ValidationListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Intent extra read as a boolean. When false, both the back key and the action-bar up arrow are
     * suppressed.
     */
    public static final String ENABLE_BACK_BUTTON = "enableBackButton";
    /**
     * Intent extra read as a boolean into onBoardingCompleteOnFinish, and only when the extra is
     * present.
     */
    public static final String ON_BOARDING_COMPLETE_ON_FINISH = "onBoardingCompleteOnFinish";

    private ImageView profileImageView;
    private ImageButton changeProfileImage;
    private TextView aboutText;

    //Profile information
    private static EditText orgEditText;
    /**
     * Holds the entries of the titles array. Choosing "other" reveals titleEditText for free text,
     * and any other choice copies its text into titleEditText, which is the field setValues saves.
     */
    private Spinner titleSpinner;
    private EditText titleEditText;
    /**
     * Filled asynchronously by populateCategorySpinner. setValues saves the selected entry's text,
     * or an empty string while no adapter is set.
     */
    private Spinner categorySpinner;
    private EditText bioEditText;
    private LinearLayout workContainer;
    /**
     * Autocomplete field fed with city predictions from Places. A pick from its list is what
     * replaces location.
     */
    private AutoCompleteTextView locationChooserEditText;
    private EditText interestChooserEditText;
    /**
     * A button, not a text field. It opens the work experience dialog with a null id.
     */
    private Button workEditText;
    /**
     * Null until bindWorkExperience runs, or when the user has no list until one is added.
     */
    private static RealmList<WorkExperience> workExperiences;
    // Social Override Fields
    private EditText emailEditText;
    private EditText facebookEditText;
    private EditText twitterEditText;
    private EditText instagramEditText;
    private EditText linkedInEditText;
    private EditText websiteEditText;
    /**
     * Shows the date of birth in the form MMM dd, yyyy. It is written by updateDatePickerLabel and
     * opens the date picker once bindDatePicker has run.
     */
    private EditText datePickerText;
    private ImageView categoryImageView;
    /**
     * Wrapper of the work section. setWorkExperience shows it or hides it depending on whether the
     * user's list is empty.
     */
    private LinearLayout workLayout;

    /**
     * Starts as the user's own list and is replaced by whatever the interest chooser reports. It
     * reaches the user only in setValues.
     */
    private RealmList<Interest> selectedInterests;
    /**
     * Static so that addWorkExperience can write to it. The getUser success callback replaces it
     * with the server copy.
     */
    private static User currentUser;
    /**
     * True only when the ENABLE_BACK_BUTTON extra is present and false; an absent extra leaves
     * back enabled.
     */
    private boolean disableBackButton;
    private boolean onBoardingCompleteOnFinish;

    /**
     * Offers PHOTOS and CAMERA; the results come back through onActivityResult.
     */
    private MediaCreator mediaCreator;
    /**
     * Source of a picked picture still waiting for upload. Non-null makes success() upload before
     * saving, and a good upload clears it.
     */
    private MediaCreator.Option option;
    /**
     * Kept to one dialog at a time: showProgressDialog creates one only when this is null, and
     * hideProgressDialog nulls it after dismissing.
     */
    private ProgressDialog progressDialog;
    /**
     * Local file path set by onMediaCreated and handed to the upload task.
     */
    private String selectedImagePath;
    private Validator validator;
    /**
     * City with an optional state, either picked from autocomplete or built from the stored user.
     * While it is null, setValues leaves the stored city and state alone.
     */
    private Location location;
    /**
     * Places client, connected in onStart and disconnected in onStop, and only while the session
     * is logged in.
     */
    private GoogleApiClient mGoogleApiClient;
    private PlaceAutocompleteAdapter mAdapter;
    /**
     * Set once a picture result arrives. A successful saveUser then restarts this activity instead
     * of only finishing.
     */
    private Boolean newImage = false;

    /**
     * Holds the date of birth being edited and starts at the current time. setValues stores it
     * only once the field shows a date, stored or picked.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * Writes the picked day into calendar, then refreshes the field text, so setValues sees a
     * non-empty field and stores the date.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDatePickerLabel();
        }
    };

    /**
     * Static entry point that merges a work experience into the shared list inside one Realm
     * transaction. An entry whose non-null id equals an existing id overwrites that entry's title,
     * company, description and dates; any other entry is appended. A current job (null end date)
     * also puts its company into the organization field. orgEditText and currentUser must already
     * be set by onCreate.
     */
    public static void addWorkExperience(final WorkExperience workExperience) {
        // Creates an empty list when the user had none.
        if (workExperiences == null) workExperiences = new RealmList<>();
        // The transaction opens before the branch, so both exits below commit it, including the
        // early return after an update.
        ForbesApplication.getRealm().beginTransaction();

        if (workExperience.getEndDate() == null) {
            orgEditText.setText(workExperience.getCompany());
        }

        // Update Existing Work Experience
        for (int i = 0; i < workExperiences.size(); i++) {
            // A new entry without an id never matches, so it falls through and is appended.
            if (workExperience.getId() != null && workExperience.getId().equals(workExperiences.get(i).getId())) {
                workExperiences.get(i).setTitle(workExperience.getTitle());
                workExperiences.get(i).setCompany(workExperience.getCompany());
                workExperiences.get(i).setDescription(workExperience.getDescription());
                workExperiences.get(i).setStartDate(workExperience.getStartDate());
                workExperiences.get(i).setEndDate(workExperience.getEndDate());
                // Re-assigns the list on the user and commits before returning, so the append
                // below is skipped.
                currentUser.set_workExperiences(workExperiences);
                ForbesApplication.getRealm().commitTransaction();
                return;
            }
        }
        // Update and Append new Work Experience
        workExperiences.add(workExperience);
        currentUser.set_workExperiences(workExperiences);
        ForbesApplication.getRealm().commitTransaction();
    }

    private void bindBio() {
        bioEditText.setText(currentUser.getBio());
    }

    /**
     * When the resource flag hides the field, it stays empty and setValues keeps the stored date.
     */
    private void bindDateOfBirth() {
        // Checked first, so a hidden field is never filled even when a stored date exists.
        if (!getResources().getBoolean(R.bool.show_birth_date)) {
            datePickerText.setVisibility(View.GONE);
        } else if (currentUser.getDateOfBirth() != null) {
            // Seeds calendar so the picker opens on the stored date, and an unchanged field saves
            // the same date back.
            calendar.setTime(currentUser.getDateOfBirth());
            updateDatePickerLabel();
        }
    }

    /**
     * Opens a picker seeded from calendar both on focus and on tap. A view keeps only one click
     * listener and one focus listener, so these replace the analytics listeners that onCreate put
     * on this field.
     */
    private void bindDatePicker() {
        datePickerText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only on gaining focus; losing focus opens nothing.
                if (hasFocus) {
                    new DatePickerDialog(v.getContext(), date, calendar
                            .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });
        datePickerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(v.getContext(), date, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    private void bindEmail() {
        emailEditText.setText(currentUser.getEmail());
    }

    private void bindFacebook() {
        facebookEditText.setText(currentUser.getFacebook());
    }

    private void bindInstagram() {
        instagramEditText.setText(currentUser.getInstagram());
    }

    /**
     * Builds the chooser around interestChooserEditText from the user's current list. Its callback
     * only swaps selectedInterests, and nothing reaches the user until setValues.
     */
    private void bindInterestChooser() {
        selectedInterests = currentUser.get_interests();
        InterestChooser.createChooser(this)
                .bindListeners(interestChooserEditText)
                .bindUser(currentUser)
                .setInterestData(selectedInterests)
                .setTitle("Interests")
                .setOnInterestsChosen(new InterestChooser.OnInterestChosenListener() {
                    @Override
                    public void OnInterestChosen(RealmList<Interest> interests) {
                        selectedInterests = interests;
                    }
                })
                .display();
    }

    private void bindLinkedIn() {
        linkedInEditText.setText(currentUser.getLinkedin());
    }

    /**
     * Hides the field when there is no Places client. Otherwise it shows the stored location and
     * attaches a city-only autocomplete adapter that sets location when a prediction is picked.
     */
    private void bindLocationChooser() {
        if (mGoogleApiClient == null) {
            locationChooserEditText.setVisibility(View.GONE);
        } else {
            setLocationChooserText();

            // Restricts predictions to cities.
            AutocompleteFilter autoFilter = new AutocompleteFilter.Builder()
                    .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES).build();

            mAdapter = new PlaceAutocompleteAdapter(this, mGoogleApiClient, null, autoFilter);
            locationChooserEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {


                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                    if (locationChooserEditText.getLayout() == null) {

                    } else {

                    }
                }

            });
            locationChooserEditText.setAdapter(mAdapter);
            locationChooserEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each pick replaces location with a fresh object built from the prediction's
                    // full text. A split into three parts gives city and state, two parts give the
                    // city only, and any other count leaves both unset, which setValues then
                    // writes to the user.
                    AutocompletePrediction item = mAdapter.getItem(position);
                    location = new Location();
                    // Example: "Austin, TX, USA" splits into three parts, giving city Austin and
                    // state TX while the last part is dropped; "Paris, France" gives city Paris
                    // alone.
                    String[] arrayLocation = item.getFullText(PlaceAutocompleteAdapter.STYLE_BOLD).toString().split(", ");
                    if (arrayLocation.length == 3) {
                        location.setCity(arrayLocation[0]);
                        location.setState(arrayLocation[1]);
                    }
                    if (arrayLocation.length == 2) {
                        location.setCity(arrayLocation[0]);

                    }

                }
            });
        }
    }

    private void bindOrganization() {
        orgEditText.setText(currentUser.getOrganization());
    }

    /**
     * Fills titleSpinner from the titles array, attaches the selection listener, and only then
     * selects the stored title, so that selection also passes through the listener.
     */
    private void bindTitle() {

        final List<String> titleValues = Arrays.asList(getResources().getStringArray(R.array.titles));
        final ArrayAdapter adapter = new ArrayAdapter<String>(this,
                R.layout.custom_spinner_item,
                titleValues);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        titleSpinner.setAdapter(adapter);

        titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Sends an analytics event that names the chosen title.
                ForbesApplication.getDefaultTracker()
                        .send(Utils.getEventBuilder("Change TITLE to " + titleValues.get(position), "Tap",
                                titleValues.get(position)));

                // The match ignores case. For the free-text choice the field is shown and focused,
                // and its text is left as typed.
                if (titleValues.get(position).equalsIgnoreCase("other")) {
                    titleEditText.setVisibility(View.VISIBLE);
                    titleEditText.requestFocus();
                } else {
                    titleEditText.setVisibility(View.GONE);
                    // Hidden but still filled, because setValues reads titleEditText and not the
                    // spinner.
                    titleEditText.setText(titleValues.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With no stored title the spinner keeps its default entry.
        if (!TextUtils.isEmpty(currentUser.getTitle())) {
            setTitleValue(adapter);
        }
    }

    private void bindTwitter() {
        SocialMediaToken socialMediaToken = ForbesApplication.getRealm()
                .where(SocialMediaToken.class)
                .contains("name", "Twitter").findFirst();

        if (socialMediaToken != null && socialMediaToken.getEditHandle()) {
            ForbesApplication.getRealm().beginTransaction();
            currentUser.setTwitter("@" + socialMediaToken.getUsername());
            ForbesApplication.getRealm().commitTransaction();
        }

        twitterEditText.setText(currentUser.getTwitter());
    }

    private void bindWebsite() {
        websiteEditText.setText(currentUser.getWebsite());
    }

    /**
     * Shows or hides the category spinner and its icon from the first stored FeatureFlags row.
     * With no row stored, both keep their layout visibility.
     */
    private void checkForFeatureFlag() {
        FeatureFlags flag = ForbesApplication.getRealm()
                .where(FeatureFlags.class).findFirst();
        if (flag != null) {
            if (flag.isMemberDirectoryCategory()) {
                categoryImageView.setVisibility(View.VISIBLE);
                categorySpinner.setVisibility(View.VISIBLE);
            } else {
                categoryImageView.setVisibility(View.GONE);
                categorySpinner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * After a save error the user stays on the screen and can retry; after a load error, tapping
     * OK closes the activity.
     */
    private void displayErrorDialog(final boolean isSaveError) {
        final String message = isSaveError ? "Could not save changes." :
                getString(R.string.member_activity_profile_error);

        Utils.showOkDialog(this, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!isSaveError) {
                    finish();
                }
            }
        });
    }

    /**
     * Skipped while the activity is finishing, and then progressDialog keeps its reference. The
     * load callbacks in onCreate null the field themselves after calling this.
     */
    private void hideProgressDialog() {
        if (!isFinishing() && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Fetches the categories from the server; a failure counts as a load error. On success the
     * list is the placeholder followed by every category name in server order. The user's stored
     * category is preselected by name, ignoring case.
     */
    private void populateCategorySpinner() {
        final Activity activity = this;
        ForbesApplication.getClient().getUserService().getUserCategories(new Callback<List<Category>>() {
            @Override
            public void failure(RetrofitError error) {
                displayErrorDialog(false);
            }

            @Override
            public void success(List<Category> categories, Response response) {
                ArrayList<String> categoryList = new ArrayList<>();
                // Index 0 is always the placeholder, so real categories start at index 1.
                categoryList.add(0, "Select Category");

                int selectedIndex = 0;

                for (int i = 0; i < categories.size(); i++) {
                    categoryList.add(categories.get(i).getName());
                    // Entries are shifted by one because of the "Select Category" placeholder
                    if (categoryList.get(i + 1).equalsIgnoreCase(currentUser.getCategory())) {
                        // Example: if the stored category matches the second category (i = 1), it
                        // sits at list index 2 and selectedIndex becomes 2. With no match, or a
                        // null stored category, selectedIndex stays 0; a later match overwrites an
                        // earlier one.
                        selectedIndex = i + 1;
                    }
                }

                final ArrayAdapter adapter = new ArrayAdapter<String>(activity,
                        R.layout.custom_spinner_item,
                        categoryList);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                categorySpinner.setAdapter(adapter);
                categorySpinner.setSelection(selectedIndex);
                categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        ArrayAdapter<String> adapter = (ArrayAdapter<String>) parent.getAdapter();

                        ForbesApplication.getDefaultTracker()
                                .send(Utils.getEventBuilder("Change CATEGORY to " + adapter.getItem(position),
                                        "Tap",
                                        adapter.getItem(position)));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // The range rule is registered only here, once the list size is known: for n
                // categories the bounds passed are 0 and n + 1. Saves validated before this
                // callback has run do not include this rule.
                validator.valueBetween(categorySpinner, 0, categoryList.size(), "Please select a category");
            }
        });
    }

    /**
     * Sends currentUser to the server. On success the returned user replaces the Realm copy, the
     * feed and profile refresh events go out on the bus, the skipOnboarding preference is set, and
     * the activity finishes. When a new picture was picked, it finishes and then restarts itself
     * with the same intent, so the screen is rebuilt from the server.
     */
    private void saveUser() {
        ForbesApplication.getClient().getUserService().saveUser(currentUser.getId(), currentUser, new Callback<User>() {
            @Override
            public void failure(RetrofitError error) {
                hideProgressDialog();
                displayErrorDialog(true);
            }

            @Override
            public void success(User user, Response response) {
                ForbesApplication.getRealm().beginTransaction();
                ForbesApplication.getRealm().copyToRealmOrUpdate(user);
                ForbesApplication.getRealm().commitTransaction();
                ForbesApplication.getBus().post(new RefreshFeedEvent());
                ForbesApplication.getBus().post(new RefreshMemberProfileEvent());
                hideProgressDialog();

                // Written to the default shared preferences, alongside the skipOnboarding flag
                // that setValues puts on the user.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(EditProfileActivity.this).edit();
                editor.putBoolean("skipOnboarding", true);
                editor.apply();

                if (!newImage) {
                    EditProfileActivity.this.finish();
                } else {
                    EditProfileActivity.this.finish();
                    // Passing zero for both animations around the restart suppresses both the
                    // closing and the opening transition.
                    overridePendingTransition(0, 0);
                    startActivity(getIntent());
                    overridePendingTransition(0, 0);
                }
            }
        });
    }

    /**
     * Rebuilds location from the stored values, so an untouched field saves the same city and
     * state. Example: city Austin with state TX shows "Austin, TX", and a city with no state shows
     * the city alone. With no city, location stays null and the text is not set.
     */
    private void setLocationChooserText() {
        if (currentUser.getLocationCity() != null && currentUser.getLocationState() != null) {
            location = new Location();
            location.setCity(currentUser.getLocationCity());
            location.setState(currentUser.getLocationState());
            String locationString = String.format("%1$s, %2$s",
                    currentUser.getLocationCity(), currentUser.getLocationState());
            locationChooserEditText.setText(locationString);
        } else if (currentUser.getLocationCity() != null) {
            location = new Location();
            location.setCity(currentUser.getLocationCity());
            locationChooserEditText.setText(currentUser.getLocationCity());
        }
    }

    /**
     * getPosition returns -1 for a title not in the array. In that case the stored title goes into
     * the visible free-text field and the spinner selects "Other".
     */
    private void setTitleValue(ArrayAdapter<String> adapter) {
        if (adapter.getPosition(currentUser.getTitle()) >= 0) {
            titleSpinner.setSelection(adapter.getPosition(currentUser.getTitle()));
        } else {
            titleEditText.setVisibility(View.VISIBLE);
            titleEditText.setText(currentUser.getTitle());
            titleSpinner.setSelection(adapter.getPosition("Other"));
        }
    }

    /**
     * Copies every widget back into currentUser, then runs the Validator; its success() or
     * failure() callback decides whether anything is sent. The copy happens first, so currentUser
     * holds the edited values even when validation fails.
     */
    private void setValues() {
        currentUser.setOrganization(orgEditText.getText().toString());

        // There is no selected item before the category adapter is set, so an empty category is
        // stored then.
        if (categorySpinner.getSelectedItem() == null)
            currentUser.setCategory("");
        else
            currentUser.setCategory(categorySpinner.getSelectedItem().toString());

        // Null when no location was stored or picked, so the stored city and state are kept.
        if (location != null) {
            currentUser.setLocationCity(location.getCity());
            currentUser.setLocationState(location.getState());
        }
        currentUser.setBio(bioEditText.getText().toString());
        currentUser.setTitle(titleEditText.getText().toString());
        currentUser.setEmail(emailEditText.getText().toString());
        currentUser.setFacebook(facebookEditText.getText().toString());
        currentUser.setTwitter(twitterEditText.getText().toString());
        currentUser.setInstagram(instagramEditText.getText().toString());
        currentUser.setLinkedin(linkedInEditText.getText().toString());
        currentUser.setWebsite(websiteEditText.getText().toString());
        if (datePickerText.getText().length() > 0)
            currentUser.setDateOfBirth(calendar.getTime());
        currentUser.set_interests(selectedInterests);
        currentUser.setSkipOnboarding(true);
        currentUser.set_workExperiences(workExperiences);

        //if no twitter handle then we won't replace the handle
        if (!twitterEditText.getText().toString().isEmpty()) {
            // Clears the token's edit-handle flag, so bindTwitter stops overwriting the handle
            // typed here.
            SocialMediaToken socialMediaToken = ForbesApplication.getRealm()
                    .where(SocialMediaToken.class)
                    .contains("name", "Twitter").findFirst();

            if (socialMediaToken != null) {
                ForbesApplication.getRealm().beginTransaction();
                socialMediaToken.setEditHandle(false);
                ForbesApplication.getRealm().commitTransaction();
            }
        }

        // Must come last, because success() and failure() act on the values copied above.
        validator.validate();
    }

    /**
     * Inflates one row for a work experience and appends it to workContainer; position only
     * decides whether the logo slot is visible. Tapping the row opens the dialog for that entry's
     * id, and the delete button asks before removing the entry.
     */
    private void setWorkExperience(final WorkExperience workExperience, int position) {
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.work_experience_row, null);
        TextView titleTextView = (TextView) view.findViewById(R.id.profile_work_title);
        TextView dateTextView = (TextView) view.findViewById(R.id.profile_work_date);
        TextView descTextView = (TextView) view.findViewById(R.id.profile_work_description);
        final ImageView imageView = (ImageView) view.findViewById(R.id.profile_work_image);
        Button deleteButton = (Button) view.findViewById(R.id.profile_work_delete_button);
        // Same id as imageView, so the sizing and the visibility rule below both act on one view.
        ImageView company_image = (ImageView) view.findViewById(R.id.profile_work_image);

        //Hide space for all but first image
        if (position != 0) {
            company_image.setVisibility(View.INVISIBLE);
        }

        // Title and company are joined as HTML with the company in bold, e.g. Engineer at
        // <b>Example</b>.
        titleTextView.setText(Html.fromHtml(workExperience.getTitle() + " at <b>" + workExperience.getCompany() + "</b>"));
        titleTextView.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));
        descTextView.setText(workExperience.getDescription());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        // A fixed 40 by 40 in pixels, which overrides the WRAP_CONTENT given to the constructor.
        layoutParams.height = 40;
        layoutParams.width = 40;
        imageView.setLayoutParams(layoutParams);

        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog(workExperience);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getWorkExperienceDialog(workExperience.getId());
            }
        });

        // Start and end are shown as full month name and four-digit year, in the device's default
        // locale, and "Current Position" replaces a missing end date.
        dateTextView.setText(Utils.getTimestamp(workExperience.getStartDate(), new SimpleDateFormat("MMMM yyyy")) +
                " - " + (workExperience.getEndDate() != null ? Utils.getTimestamp(workExperience.getEndDate(), new SimpleDateFormat("MMMM yyyy")) : "Current Position"));

        workContainer.addView(view);
        //Show "Work Experience" section only if work experiences exist
        workLayout.setVisibility(currentUser.get_workExperiences().size() == 0 ? View.GONE : View.VISIBLE);
        //Show work container if work experiences exist
        workContainer.setVisibility(currentUser.get_workExperiences().size() == 0 ? View.GONE : View.VISIBLE);

    }

    /**
     * On Remove, drops the entry from the shared list inside a Realm transaction and saves
     * currentUser straight away. This save skips setValues and validation, and a successful save
     * closes the screen.
     */
    private void showDeleteDialog(final WorkExperience workExperience) {
        AlertDialog deleteWorkDialog = new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to remove this work experience?")
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ForbesApplication.getRealm().beginTransaction();
                        workExperiences.remove(workExperience);
                        ForbesApplication.getRealm().commitTransaction();
                        saveUser();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        deleteWorkDialog.show();
    }

    /**
     * Indeterminate and not cancelable. Repeated calls, such as one per upload progress report,
     * reuse the dialog that is already showing.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(EditProfileActivity.this, "Please wait...",
                    "Saving changes", true);
            progressDialog.setCancelable(false);
        }
    }

    private void updateDatePickerLabel() {
        // The US locale keeps month abbreviations in English whatever the device language is.
        String myFormat = "MMM dd, yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        datePickerText.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Picking a photo calls this at once from onActivityResult, not at save time. The validate()
     * on a completed upload then reaches success(), which saves currentUser without setValues having
     * copied the text fields first.
     */
    private void updateImage() {
        new UploadAssetTask(option, currentUser.getId())
                .onLoad(new ImageTasks.OnLoad() {
                    @Override
                    public void onLoad(Object progress) {
                        // Runs on each progress report; showProgressDialog keeps this to one
                        // dialog.
                        showProgressDialog();
                    }
                })
                .onComplete(new ImageTasks.OnComplete() {

                    @Override
                    public void onComplete(Object result) {
                        final Media media = (Media) result;


                        // An upload counts as good only when it returns a non-empty media name,
                        // and that name becomes the user's picture.
                        if (currentUser != null && media != null &&
                                media.getName() != null && !media.getName().isEmpty()) {

                            currentUser.setPicture(media.getName());

                            // Cleared so that the next success() call saves instead of uploading
                            // again.
                            option = null;
                        } else {
                            // A failed upload is reported as a failed save; Save tries it again.
                            hideProgressDialog();
                            displayErrorDialog(true);
                            return;
                        }

                        // Validates the current field text again; a pass leads back to success()
                        // and on to saveUser.
                        validator.validate();
                    }
                }).execute(selectedImagePath);
    }

    /**
     * Points the static list at the user's own list and draws one row per entry in order; only the
     * first row keeps its logo slot visible.
     */
    void bindWorkExperience() {
        workExperiences = currentUser.get_workExperiences();

        if (workExperiences != null) {
            for (int i = 0; i < workExperiences.size(); i++) {
                setWorkExperience(workExperiences.get(i), i);
            }
        }
    }

    /**
     * Validator failure callback. Closes any saving dialog and keeps the screen open so the
     * highlighted fields can be fixed.
     */
    @Override
    public void failure() {
        hideProgressDialog();
        Toast.makeText(this, "Please update highlighted fields before saving.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the work experience dialog for the given id; the add button passes null.
     */
    void getWorkExperienceDialog(String id) {
        DialogWorkExperience.newInstance(id).show(getFragmentManager(), "dialog");
    }

    /**
     * Only results marked OK are acted on. A picked picture is then flagged as new and uploaded
     * immediately.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            mediaCreator.onActivityResult(requestCode, data);

            // The request code is used as the ordinal of the MediaCreator.Option that started the
            // request, so request codes must follow the enum order; a code outside that range
            // throws.
            option = MediaCreator.Option.values()[requestCode];
            newImage = true;
            // The upload starts here, before the user taps Save.
            updateImage();
        }
    }

    @Override
    public void onBackPressed() {

        if (!disableBackButton) {
            super.onBackPressed();
        }
    }

    /**
     * Shared click handler for the profile fields. It sends an analytics event named after the
     * field's hint together with its current text; views without a hint send nothing.
     */
    @Override
    public void onClick(View v) {
        TextView editText = (TextView) v;
        if (editText != null && !TextUtils.isEmpty(editText.getHint())) {
            ForbesApplication.getDefaultTracker()
                    .send(Utils.getEventBuilder("My Profile: " + editText.getHint() + " Cell", "Tap",
                            editText.getText().toString()));
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Builds the Places client, then stops early if there is no user. Otherwise it reads the back
     * and onboarding extras, finds the views, attaches the analytics listeners and validation
     * rules, and starts two server calls: the category list and the user reload that fills the
     * fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_activity);

        currentUser = ForbesApplication.getClient().getCurrentUser();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addConnectionCallbacks(this)
                .build();

        // With no signed-in user, the error dialog closes the activity, and setup stops before any
        // view is looked up.
        if (currentUser == null) {
            displayErrorDialog(false);

            return;
        }
        // The extra defaults to true, so only an explicit false disables back and the up arrow.
        if (getIntent().hasExtra(ENABLE_BACK_BUTTON)) {
            disableBackButton = !getIntent().getBooleanExtra(ENABLE_BACK_BUTTON, true);
        }

        if (getIntent().hasExtra(ON_BOARDING_COMPLETE_ON_FINISH)) {
            onBoardingCompleteOnFinish = getIntent().getBooleanExtra(ON_BOARDING_COMPLETE_ON_FINISH, true);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.edit_profile_ativity_title));
            if (!disableBackButton) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        profileImageView = (ImageView) findViewById(R.id.activity_edit_profile_picture);
        changeProfileImage = (ImageButton) findViewById(R.id.activity_edit_profile_change_picture);
        aboutText = (TextView) findViewById(R.id.activity_edit_profile_about);
        orgEditText = (EditText) findViewById(R.id.activity_edit_profile_org);
        titleSpinner = (Spinner) findViewById(R.id.activity_edit_profile_title);
        titleEditText = (EditText) findViewById(R.id.activity_edit_profile_title_other);
        categorySpinner = (Spinner) findViewById(R.id.activity_edit_profile_category);
        bioEditText = (EditText) findViewById(R.id.activity_edit_profile_bio);
        emailEditText = (EditText) findViewById(R.id.activity_edit_profile_email);
        facebookEditText = (EditText) findViewById(R.id.activity_edit_profile_facebook);
        twitterEditText = (EditText) findViewById(R.id.activity_edit_profile_twitter);
        instagramEditText = (EditText) findViewById(R.id.activity_edit_profile_instagram);
        linkedInEditText = (EditText) findViewById(R.id.activity_edit_profile_linkedin);
        websiteEditText = (EditText) findViewById(R.id.activity_edit_profile_website);
        datePickerText = (EditText) findViewById(R.id.activity_edit_profile_dob);
        locationChooserEditText = (AutoCompleteTextView) findViewById(R.id.activity_edit_profile_location);
        interestChooserEditText = (EditText) findViewById(R.id.activity_edit_profile_interests);
        categoryImageView = (ImageView) findViewById(R.id.profile_category_image);
        workEditText = (Button) findViewById(R.id.activity_edit_profile_work);
        workContainer = (LinearLayout) findViewById(R.id.profile_work_container);
        workLayout = (LinearLayout) findViewById(R.id.profile_work_layout);

        aboutText.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));

        aboutText.setOnClickListener(this);
        orgEditText.setOnClickListener(this);
        bioEditText.setOnClickListener(this);
        emailEditText.setOnClickListener(this);
        facebookEditText.setOnClickListener(this);
        twitterEditText.setOnClickListener(this);
        instagramEditText.setOnClickListener(this);
        linkedInEditText.setOnClickListener(this);
        websiteEditText.setOnClickListener(this);
        // bindDatePicker later replaces this listener for the date field.
        datePickerText.setOnClickListener(this);

        aboutText.setOnFocusChangeListener(this);
        orgEditText.setOnFocusChangeListener(this);
        bioEditText.setOnFocusChangeListener(this);
        emailEditText.setOnFocusChangeListener(this);
        facebookEditText.setOnFocusChangeListener(this);
        twitterEditText.setOnFocusChangeListener(this);
        instagramEditText.setOnFocusChangeListener(this);
        linkedInEditText.setOnFocusChangeListener(this);
        websiteEditText.setOnFocusChangeListener(this);
        datePickerText.setOnFocusChangeListener(this);

        // Opens the dialog for a new entry; the dialog is given a null id.
        workEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWorkExperienceDialog(null);
            }
        });

        checkForFeatureFlag();

        int imageSize = (int) getResources().getDimension(R.dimen.activity_edit_profile_icon_size);
        int padding = (int) getResources().getDimension(R.dimen.activity_edit_profile_icon_padding);

        Utils.setCompoundDrawable(orgEditText, R.drawable.profile_organization_icon, imageSize, padding);
        Utils.setCompoundDrawable(emailEditText, R.drawable.profile_email_icon, imageSize, padding);
        Utils.setCompoundDrawable(facebookEditText, R.drawable.profile_facebook_icon, imageSize, padding);
        Utils.setCompoundDrawable(twitterEditText, R.drawable.profile_twitter_icon, imageSize, padding);
        Utils.setCompoundDrawable(instagramEditText, R.drawable.profile_instagram_icon, imageSize, padding);
        Utils.setCompoundDrawable(linkedInEditText, R.drawable.profile_linkedin_icon, imageSize, padding);
        Utils.setCompoundDrawable(websiteEditText, R.drawable.profile_website_icon, imageSize, padding);
        Utils.setCompoundDrawable(datePickerText, R.drawable.profile_dob_icon, imageSize, padding);
        Utils.setCompoundDrawable(locationChooserEditText, R.drawable.profile_location_icon, imageSize, padding);
        Utils.setGravityCompoundDrawable(bioEditText, R.drawable.profile_info_icon);
        Utils.setCompoundDrawable(interestChooserEditText, R.drawable.profile_interests_icon, imageSize, padding);

        // Rules are attached per field. Organization, bio and email are required, and bio must be
        // 1 to 500 characters long.
        validator = new Validator(this);
        validator.notEmpty(orgEditText);
        validator.notEmpty(bioEditText);
        validator.lengthBetween(bioEditText, 1, 500, "Must be between 1 and 500 characters");
        validator.notEmpty(emailEditText);
        validator.email(emailEditText);
        validator.url(websiteEditText);
        validator.url(facebookEditText, "facebook.com", "Please use a facebook.com profile link");
        validator.url(linkedInEditText, "linkedin.com", "Please use a linkedin.com profile link");
        validator.mention(twitterEditText, "Must be a username which starts with @");
        validator.mention(instagramEditText, "Must be a username which starts with @");


        // Blank optional social and website fields skip their rules; any non-empty value must
        // still pass them.
        validator.skipIfEmpty(facebookEditText);
        validator.skipIfEmpty(twitterEditText);
        validator.skipIfEmpty(instagramEditText);
        validator.skipIfEmpty(websiteEditText);
        validator.skipIfEmpty(linkedInEditText);
        validator.setValidationListener(this);

        // The loading dialog stays up, and cannot be cancelled, until getUser answers.
        progressDialog = ProgressDialog.show(EditProfileActivity.this, "Please wait...",
                "Loading profile", true);
        progressDialog.setCancelable(false);

        // Runs alongside getUser, so the category preselect uses whichever user currentUser holds
        // when that response arrives.
        populateCategorySpinner();

        // Both PHOTOS and CAMERA report the chosen file to onMediaCreated.
        mediaCreator = MediaCreator.create(this)
                .addOption(MediaCreator.Option.PHOTOS)
                .addOption(MediaCreator.Option.CAMERA)
                .setOnMediaCreatedListener(MediaCreator.Option.PHOTOS, this)
                .setOnMediaCreatedListener(MediaCreator.Option.CAMERA, this);

        changeProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForbesApplication.getDefaultTracker()
                        .send(Utils.getEventBuilder("Change My Profile Photo", "Tap", "[Round Camera Icon]"));

                mediaCreator.show();
            }
        });

        // Reloads the user from the server. On success the result is stored in Realm, becomes
        // currentUser, and every field is bound from it; on failure the error dialog closes the
        // screen.
        ForbesApplication.getClient().getUserService().getUser(currentUser.getId(), new Callback<User>() {
            @Override
            public void failure(RetrofitError error) {
                hideProgressDialog();
                progressDialog = null;
                displayErrorDialog(false);
            }

            @Override
            public void success(User user, Response response) {
                ForbesApplication.getRealm().beginTransaction();
                ForbesApplication.getRealm().copyToRealmOrUpdate(user);
                ForbesApplication.getRealm().commitTransaction();
                // From here on, binding reads this server copy and not the user returned by
                // getCurrentUser above.
                currentUser = user;
                Utils.setImage(profileImageView, currentUser.getPicture());
                bindOrganization();
                bindTitle();
                bindLocationChooser();
                bindInterestChooser();
                bindBio();
                bindDatePicker();
                bindEmail();
                bindFacebook();
                bindTwitter();
                bindInstagram();
                bindLinkedIn();
                bindWebsite();
                bindDateOfBirth();
                bindWorkExperience();
                hideProgressDialog();
                progressDialog = null;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);

        return true;
    }

    /**
     * Sends the same analytics event as onClick, only when a field gains focus.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditText editText = (EditText) v;
        if (hasFocus && editText != null && !TextUtils.isEmpty(editText.getHint())) {
            ForbesApplication.getDefaultTracker()
                    .send(Utils.getEventBuilder("My Profile: " + editText.getHint() + " Cell", "Tap",
                            editText.getText().toString()));
        }
    }

    /**
     * Keeps the path for the upload and previews the file at once, resized to the screen width and
     * the image view's current height and center-cropped. The preview is skipped while the
     * activity is finishing.
     */
    @Override
    public void onMediaCreated(String selectedImagePath) {
        this.selectedImagePath = selectedImagePath;

        if (!isFinishing()) {
            Point size = Utils.getScreenSize(this);
            Picasso.with(this) // Context
                    .load(new File(selectedImagePath)) // File
                    .resize(size.x, profileImageView.getHeight()) // size
                    .centerCrop()
                    .into(profileImageView); // ImageView
        }
    }

    /**
     * Home sends an analytics event and closes without saving. Save runs setValues and then, with
     * no return, falls through to the default case, which returns the superclass result; the save
     * itself continues in the Validator callbacks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ForbesApplication.getDefaultTracker()
                        .send(Utils.getEventBuilder("Cancel My Profile", "Tap", "X"));
                finish();

                return true;
            case R.id.action_save_profile:
                ForbesApplication.getDefaultTracker()
                        .send(Utils.getEventBuilder("Save My Profile", "Tap", "Save"));
                // Returns at once; validation, any upload and the server save all happen later,
                // through callbacks.
                setValues();

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Connects only for a logged-in session; onStop repeats the same check before disconnecting.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (ForbesApplication.getClient().isLoggedIn()) {
            mGoogleApiClient.connect();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (ForbesApplication.getClient().isLoggedIn()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * A pending picture is uploaded first. A completed upload validates again and comes back here
     * with option null, which leads to saveUser. The toast appears before the server has answered.
     */
    @Override
    public void success() {
        if (option != null) {
            updateImage();
        } else {
            // Shown before the request goes out and hidden by saveUser's callbacks, so the user
            // cannot act while the save is pending.
            showProgressDialog();
            saveUser();
        }

        Toast.makeText(this, "Profile saved.", Toast.LENGTH_SHORT).show();
    }
}
