/*
 * Presents a full-screen dialog for adding or editing one work-experience record stored in Realm.
 * onCreateDialog inflates the form, loads and binds the record when an id argument is given, and
 * wires the switch, save and cancel buttons; getDates then hooks up the date buttons. Both date
 * buttons open pickers that share one Calendar and one listener. The start and end flags record
 * which button opened the picker, so updateDatePickerLabel knows where the picked date goes. Save
 * checks the form, copies the fields into the record inside a Realm transaction and hands it to
 * the edit-profile activity.
 */
package com.tellatro.under30.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.EditProfileActivity;
import com.tellatro.under30.model.WorkExperience;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DialogWorkExperience extends DialogFragment {

    /**
     * Null when the dialog was opened without an id; save then creates a new record.
     */
    private WorkExperience workExperience;
    private EditText title;
    private EditText company;
    private EditText description;
    private Button startDateButton;
    private Button endDateButton;
    /**
     * Set by the user or loaded from the record, and null until then. The save checks rely on that
     * null.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Tell the shared date listener which button it is filling. Both start false, and after any
     * date button is touched exactly one is true.
     */
    private boolean startDateBoolean;
    private boolean endDateBoolean;
    private Switch currentJob;
    private Button save;
    private Button cancel;
    private TextView mainTitle;
    private TextView switchTitle;

    /**
     * A null id makes a new-record dialog, because onCreateDialog queries only when the argument
     * is non-null.
     */
    public static DialogWorkExperience newInstance(String workExperienceId) {
        DialogWorkExperience fragment = new DialogWorkExperience();
        Bundle args = new Bundle();
        args.putString("workExperience", workExperienceId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shared by both pickers. Each picker opens at the last date picked, or at the current date
     * the first time, and the listener writes into this calendar.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * Each button opens a picker both on gaining focus and on a click, and sets the flags either
     * way. The flags are set after show() but before the user picks, because the picker is
     * asynchronous. Losing focus sets the same flags as gaining it.
     */
    private void getDates() {

        startDateButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    new DatePickerDialog(view.getContext(), dateSetListener, calendar
                            .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)).show();
                    startDateBoolean = true;
                    endDateBoolean = false;
                } else {
                    startDateBoolean = true;
                    endDateBoolean = false;
                }
            }
        });

        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(view.getContext(), dateSetListener, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
                startDateBoolean = true;
                endDateBoolean = false;
            }
        });

        endDateButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    new DatePickerDialog(view.getContext(), dateSetListener, calendar
                            .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)).show();
                    endDateBoolean = true;
                    startDateBoolean = false;
                } else {
                    endDateBoolean = true;
                    startDateBoolean = false;
                }

            }
        });

        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(view.getContext(), dateSetListener, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
                endDateBoolean = true;
                startDateBoolean = false;
            }
        });

    }

    /**
     * Copies the picked date into the shared calendar, then lets updateDatePickerLabel send it to
     * the start or end field. monthOfYear is zero-based, matching Calendar.MONTH, so 0 means
     * January.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDatePickerLabel();
        }

    };

    //hide the keyboard when touching anything but an input field
    private void setHideKeyboard(final Context context, View view)
    {
        // Walks the view tree recursively. Every view that is neither an EditText nor a ScrollView
        // gets a touch listener that hides the soft keyboard. The listener returns false, so the
        // touch still reaches the view's own handlers and buttons keep working. Exceptions are
        // printed and not rethrown.
        try {
            if (!(view instanceof EditText) && !(view instanceof ScrollView)) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        return false;
                    }
                });
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View innerView = ((ViewGroup) view).getChildAt(i);
                    setHideKeyboard(context, innerView);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Formats with a fixed US-locale "MMM dd, yyyy" pattern, so month names are English short
     * forms such as Mar whatever the device language. The start flag is checked first. When the
     * end date is the target and the current-job switch is on, the picked date is dropped. With
     * neither flag set, nothing changes.
     */
    private void updateDatePickerLabel() {
        String myFormat = "MMM dd, yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        if(startDateBoolean) {
            startDateButton.setText(sdf.format(calendar.getTime()));
            startDate = calendar.getTime();

        } else if (endDateBoolean) {
            if (currentJob.isChecked()) {
            } else {
                endDateButton.setText(sdf.format(calendar.getTime()));
                endDate = calendar.getTime();
        }
        }
    }

    /**
     * Fills the form from a stored record. The labels use the default-locale "MMMM yyyy" pattern,
     * unlike the picker's format, which includes the day. A null end date marks a current
     * position: the end button is hidden, the switch is turned on and endDate stays null.
     */
    void bindWorkExperience(WorkExperience work) {
        title.setText(work.getTitle());
        company.setText(work.getCompany());
        description.setText(work.getDescription());

        DateFormat df = new SimpleDateFormat("MMMM yyyy");

        startDateButton.setText(df.format(work.getStartDate()));
        startDate = work.getStartDate();

        if(work.getEndDate()==null) {
            endDateButton.setText("Current Position");
            endDateButton.setVisibility(View.GONE);
            currentJob.setChecked(true);

        } else {
            endDateButton.setText(df.format(work.getEndDate()));
        }

        endDate = work.getEndDate();
    }

    /**
     * The field writes sit between getRealm().beginTransaction() and
     * getRealm().commitTransaction(), so keep them between those calls. A missing startDate falls
     * back to the shared calendar. An end date is stored only while the switch is off; otherwise
     * it is null.
     */
    void getFieldData(WorkExperience work) {

        ForbesApplication.getRealm().beginTransaction();

        work.setTitle(title.getText().toString());
        work.setCompany(company.getText().toString());
        work.setDescription(description.getText().toString());

        if (startDate==null) {
            work.setStartDate(calendar.getTime());
        } else {
            work.setStartDate(startDate);
        }

        if(endDate==null & currentJob.isChecked()==false) {
            work.setEndDate(null);
        } else if (currentJob.isChecked() == false){
            work.setEndDate(endDate);
        } else if(currentJob.isChecked()) {
            work.setEndDate(null);
            // Hides the end button too, so the form matches the stored null end date.
            endDateButton.setVisibility(View.GONE);
        }

        ForbesApplication.getRealm().commitTransaction();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null when newInstance was given a null id.
        String workExperienceId = getArguments().getString("workExperience");

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_work_experience, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Black, full-screen window with the title bar removed.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Runs over the whole inflated tree before the fields are looked up; it only attaches
        // touch listeners, so the field lookups below are unaffected.
        setHideKeyboard(getActivity(), view);

        title = (EditText) view.findViewById(R.id.work_title_input);
        company = (EditText) view.findViewById(R.id.work_company);
        description = (EditText) view.findViewById(R.id.work_description);
        startDateButton = (Button) view.findViewById(R.id.work_start_date);
        endDateButton = (Button) view.findViewById(R.id.work_end_date);
        currentJob = (Switch) view.findViewById(R.id.work_current_job);
        save = (Button)view.findViewById(R.id.work_save_button);
        cancel = (Button) view.findViewById(R.id.work_cancel_button);
        mainTitle = (TextView) view.findViewById(R.id.work_title);
        switchTitle = (TextView) view.findViewById(R.id.work_switch_text);

        //set fonts
        save.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));
        cancel.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));
        mainTitle.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));
        switchTitle.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));
        title.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));
        company.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));
        description.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));
        startDateButton.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));
        endDateButton.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));

        if(workExperienceId!=null){
            // Realm's contains is a substring match; findFirst takes the first record whose id
            // contains the argument.
            workExperience = ForbesApplication.getRealm().where(WorkExperience.class).contains("id", workExperienceId).findFirst();
            bindWorkExperience(workExperience);
        }

        // Hides the end-date button while the switch is on and shows it when off. endDate itself
        // is kept, and save decides whether to use it.
        currentJob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentJob.isChecked()) {
                    endDateButton.setVisibility(View.GONE);
                } else if (!currentJob.isChecked()){
                    endDateButton.setVisibility(View.VISIBLE);
                }
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves only when title, company and description are non-empty, a start date is
                // set, and either the switch is on or the end date falls strictly after the start.
                // For example, equal start and end dates give compareTo 0, which is not below 0,
                // so nothing is saved. The error checks below run whether or not save ran; after a
                // valid save none of them fire.
                if (!title.getText().toString().equals(""))
                    if (!company.getText().toString().equals(""))
                        if (!description.getText().toString().equals(""))
                            if (startDate!=null) {
                                if (currentJob.isChecked() || endDate!=null) {
                                    if (currentJob.isChecked() || startDate.compareTo(endDate)<0) {
                                        save(workExperience);
                                    }
                                }
                            }
                if (title.getText().toString().equals("")) title.setError("Please enter a title.");
                if (company.getText().toString().equals("")) company.setError("Please enter a company.");
                if (description.getText().toString().equals("")) description.setError("Please enter a description");
                if (startDate == null) startDateButton.setError("Please select a start date.");
                if (endDate == null && !currentJob.isChecked()) endDateButton.setError("Please select a end date.");
                // The date-order error goes on the switch label only when the start is after the
                // end and the switch is off.
                if (startDate != null && endDate != null)
                    if (startDate.compareTo(endDate) > 0) if (currentJob.isChecked()==false) {
                        switchTitle.requestFocus();
                        switchTitle.setError(getString(R.string.work_experience_date_error));
                    }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Called after the date buttons are looked up, because it sets listeners on them.
        getDates();

        return dialog;
    }

    /**
     * Creates a record when none was loaded. Both branches write the fields inside getFieldData's
     * transaction, pass the record to EditProfileActivity.addWorkExperience and close the dialog.
     */
    void save(WorkExperience workExperience) {
        if(workExperience==null) {
            workExperience = new WorkExperience();
            getFieldData(workExperience);
            EditProfileActivity.addWorkExperience(workExperience);

        } else {
            getFieldData(workExperience);
            EditProfileActivity.addWorkExperience(workExperience);
        }
        dismiss();
     }

}
