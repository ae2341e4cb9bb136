/*
 * Runs a dialog where the user picks up to three interests, one per auto-complete field, and
 * writes the result into a shared RealmList and a profile text field. A caller builds it with
 * createChooser, then calls bindListeners, bindUser and the two listener setters, and finally
 * display, which loads the user's list and writes it as comma-separated text into the bound field.
 * Tapping or focusing that field shows the dialog and copies the list into three slots that mirror
 * the three fields. Picking a suggestion fills its slot and clears any other slot with the same
 * name, and the cross buttons empty a slot. Save rebuilds the list from the slots, cleans the
 * names and passes the list on.
 */
package com.tellatro.under30.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.adapter.InterestAdapter;
import com.tellatro.under30.model.Interest;
import com.tellatro.under30.model.User;
import com.tellatro.under30.utils.SpaceTokenizer;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.view.DelayAutoCompleteTextView;

import io.realm.RealmList;

import java.util.ArrayList;

public class InterestChooser extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private EditText chooserButton;
    private DelayAutoCompleteTextView[] editTexts;
    private View.OnClickListener cancelListener;
    private OnInterestChosenListener confirmListener;
    /**
     * Field resource ids in slot order, so index i in every array below refers to the same field.
     */
    private int[] editTextResIds = {R.id.dialog_interest_one, R.id.dialog_interest_two, R.id.dialog_interest_three};
    /**
     * Slot i holds the interest shown in field i; null means the slot is empty.
     */
    private Interest[] selectedInterests;
    /**
     * Set by setInterestData or display, and when display loads it from the user, it is the user's
     * own list, so saving changes that list in place.
     */
    private RealmList<Interest> interestList;
    private User user;
    private Button confirm, cancel;

    private void clearInterestAndEditText(int serial) {
        selectedInterests[serial] = null;
        editTexts[serial].setText("");
    }

    public static InterestChooser createChooser(Context context) {
        return new InterestChooser(context);
    }

    public InterestChooser(Context context) {
        super(context);
        setContentView(R.layout.dialog_choose_interests);
        // Full screen width, with the height wrapping the three fields and buttons.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Resizes the dialog when the keyboard opens, so the fields stay visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        selectedInterests = new Interest[3];
        editTexts = new DelayAutoCompleteTextView[3];
        findViewById(R.id.dialog_interest_cross_one).setOnClickListener(this);
        findViewById(R.id.dialog_interest_cross_two).setOnClickListener(this);
        findViewById(R.id.dialog_interest_cross_three).setOnClickListener(this);
        initEditTextViews(editTexts);
        confirm = (Button) findViewById(R.id.interest_dialog_save);
        cancel = (Button) findViewById(R.id.interest_dialog_cancel);
        setTitle("Interests");
        setupButtons();
    }

    private void initEditTextViews(DelayAutoCompleteTextView[] editTexts) {
        for (int i = 0; i < editTexts.length; i++) {
            editTexts[i] = (DelayAutoCompleteTextView) findViewById(editTextResIds[i]);
            editTexts[i].setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Each adapter is given its field's index i, which onItemClick reads back to know
            // which slot a suggestion belongs to.
            editTexts[i].setAdapter(new InterestAdapter(editTexts[i].getContext(), R.layout.user_badge, new ArrayList<>(), i));
            // Suggestions start only after three typed characters.
            editTexts[i].setThreshold(3);
            editTexts[i].setTokenizer(new SpaceTokenizer());
            editTexts[i].setOnItemClickListener(this);
        }
    }

    private void setupButtons() {

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list must be rebuilt before updateView reads it to refresh the bound field's
                // text.
                updateInterestList();
                updateView(interestList, user);
                // The listener receives the same list object that this dialog keeps and edits.
                confirmListener.OnInterestChosen(interestList);
                dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
                dismiss();
            }
        });
    }

    private void updateInterestList() {
        if (interestList != null) {
            // Emptied in place and refilled in slot order, so empty slots are dropped and later
            // interests move up.
            interestList.clear();
            for (int i = 0; i < selectedInterests.length; i++) {
                // Text typed into an emptied slot is taken as a new interest here, in its slot's
                // place.
                if (selectedInterests[i] == null && !editTexts[i].getText().toString().isEmpty()) {
                    selectedInterests[i] = new Interest();
                    selectedInterests[i].setName(editTexts[i].getText().toString());
                }
                if (selectedInterests[i] != null) {
                    // Keeps only letters and whitespace after trimming, e.g. " C++ coding" becomes
                    // "C coding".
                    selectedInterests[i].setName(selectedInterests[i].getName().trim().replaceAll("[^a-zA-Z\\s]+", ""));
                    interestList.add(selectedInterests[i]);
                    // The field is refilled below from the compacted list, so a moved interest's
                    // old field is not read again as a new one.
                    editTexts[i].setText("");
                }
            }
            // Refills the fields from the compacted list, e.g. slots [null, Music, Art] give
            // fields "Music", "Art", "" and clear slot 2.
            setTextAndUpdateSelectedInterest();
        }
    }

    private void updateView(RealmList<Interest> interestList, User user) {
        if (interestList == null) {
            // With no list passed, the user's interests are used, or a new empty list if the user
            // has none, so bindUser must come before display.
            this.interestList = (user.get_interests() == null) ? new RealmList<>() : user.get_interests();
        } else {
            this.interestList = interestList;

        }
        String interest = "";
        for (int i = 0; i < this.interestList.size(); i++) {
            this.selectedInterests[i] = this.interestList.get(i);
            interest += this.interestList.get(i).getName();
            if (i != this.interestList.size() - 1) {
                interest += ", ";
            }
        }
        this.chooserButton.setText(interest);
    }

    public InterestChooser bindListeners(EditText chooserButton) {
        this.chooserButton = chooserButton;
        this.chooserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs a tap event whose name is built from the field's hint and whose label is
                // the field's current text.
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("My Profile: " + InterestChooser.this.chooserButton.getHint() + " Cell",
                        "Tap", InterestChooser.this.chooserButton.getText().toString()));
                show();
                // Runs after show so the fields reflect the current list each time the dialog
                // opens.
                setTextAndUpdateSelectedInterest();
            }
        });

        this.chooserButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus opens the dialog; losing focus does nothing.
                if (hasFocus) {
                    ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("My Profile: " + InterestChooser.this.chooserButton.getHint() + " Cell",
                            "Tap", InterestChooser.this.chooserButton.getText().toString()));
                    show();
                    setTextAndUpdateSelectedInterest();
                }
            }
        });

        return this;
    }

    public InterestChooser bindUser(User user) {
        this.user = user;
        return this;
    }

    public void display() {
        updateView(null, user);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_interest_cross_one:
                clearInterestAndEditText(0);
                editTexts[0].requestFocus();
                break;
            case R.id.dialog_interest_cross_two:
                clearInterestAndEditText(1);
                editTexts[1].requestFocus();
                break;
            case R.id.dialog_interest_cross_three:
                clearInterestAndEditText(2);
                editTexts[2].requestFocus();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        InterestAdapter adapter = (InterestAdapter) adapterView.getAdapter();
        Interest item = adapter.getItem(position);
        // The adapter's serial is the slot index it was built with, so the pick lands in its own
        // field's slot.
        selectedInterests[adapter.getSerial()] = item;
        // Clears any other slot already holding this name, so one interest is never kept twice.
        validateInterest(item.getName(), adapter.getSerial());
    }

    public InterestChooser setInterestData(RealmList<Interest> interests) {
        interestList = interests;
        // Writes only field text; the slots are filled later, when the dialog opens.
        for (int i = 0; i < interestList.size(); i++) {
            editTexts[i].setText(interests.get(i).getName());
        }
        return this;
    }

    public InterestChooser setOnCancelDialog(View.OnClickListener listener) {
        cancelListener = listener;
        return this;
    }

    public InterestChooser setOnInterestsChosen(OnInterestChosenListener listener) {
        this.confirmListener = listener;
        return this;
    }

    /*
    This function sets the visible text, and then sets up the object state to match the view
     */
    public void setTextAndUpdateSelectedInterest() {
        // The list size is read on each pass, so an interest appended at slot i counts for later
        // slots. For example, a list [Art] with "Jazz" typed in field 1 becomes [Art, Jazz], and
        // field 2 is cleared.
        for (int i = 0; i < 3; i++) {
            if (i < interestList.size()) {
                editTexts[i].setText(interestList.get(i).getName());
                selectedInterests[i] = interestList.get(i);
            } else if (!editTexts[i].getText().toString().isEmpty()) {
                Interest interest = new Interest();
                interest.setName(editTexts[i].getText().toString());
                selectedInterests[i] = interest;
                interestList.add(interest);
            } else {
                editTexts[i].setText("");
                selectedInterests[i] = null;
            }
        }
    }

    public InterestChooser setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    public void validateInterest(String name, int currentSerial) {
        // Names are compared trimmed and ignoring case, so picking "music" clears a slot holding
        // "Music ". Only the first match is cleared.
        for (int i = 0; i < 3; i++) {
            if (i != currentSerial && selectedInterests[i] != null) {
                if (selectedInterests[i].getName()
                        .trim()
                        .equalsIgnoreCase(name.trim())) {
                    clearInterestAndEditText(i);
                    break;
                }
            }
        }
    }

    public interface OnInterestChosenListener {
        void OnInterestChosen(RealmList<Interest> interests);
    }
}
