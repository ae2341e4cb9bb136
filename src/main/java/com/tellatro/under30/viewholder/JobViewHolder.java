/*
 * Binds one job row to a RealmJob: a media image with a default, the title in a bold typeface, the
 * month and day the job was created, and the company name. setData stores the job and fills the
 * views. Tapping the row logs an analytics event and opens JobActivity with the job's id under the
 * jobId extra, so setData must run before a tap.
 */
package com.tellatro.under30.viewholder;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.JobActivity;
import com.tellatro.under30.model.Company;
import com.tellatro.under30.model.Media;
import com.tellatro.under30.model.RealmJob;
import com.tellatro.under30.utils.Utils;

import java.util.Date;

public class JobViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private LinearLayout rootView;
    private ImageView imageView;
    private TextView jobTitleTextView, monthTextView, dateTextView, companyNameTextView;

    private RealmJob job;

    public JobViewHolder(View view) {
        super(view);
        imageView = (ImageView) view.findViewById(R.id.job_feed_picture);
        monthTextView = (TextView) view.findViewById(R.id.job_feed_month);
        dateTextView = (TextView) view.findViewById(R.id.job_feed_date);
        jobTitleTextView = (TextView) view.findViewById(R.id.job_feed_title);
        companyNameTextView = (TextView) view.findViewById(R.id.job_feed_company_name);
        rootView = (LinearLayout) view.findViewById(R.id.job_item_rootview);
        rootView.setOnClickListener(this);
    }


    /**
     * The company name is emptied, then written when a company with a non-empty name exists.
     */
    private void setJobCompany(RealmJob job) {
        Company company = job.getCompany();
        companyNameTextView.setText("");
        if (company != null) {
            String name = company.getName();
            if (!TextUtils.isEmpty(name))
                companyNameTextView.setText(name);
        }
    }

    private void setJobDateTime(RealmJob job) {
        // The date shown is the job's creation date, passed through Utils.UTC like the event
        // cells' dates.
        Date date = Utils.UTC(job.getDateCreated());

        monthTextView.setText(Utils.getMonthFromDate(date));
        dateTextView.setText(Utils.getDayOfMonthFromDateFormatted(date));
    }

    /**
     * An empty title keeps the earlier text; the typeface is set again on every bind.
     */
    private void setJobTitle(RealmJob job) {
        if (!TextUtils.isEmpty(job.getTitle())) {
            jobTitleTextView.setText(job.getTitle());
        }
        Typeface oswald = ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_BOLD);
        jobTitleTextView.setTypeface(oswald);
    }

    @Override
    public void onClick(View v) {
        // The job id is part of the analytics category, so each job is counted separately.
        ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Job Selected: "+job.getId(),"Tap","Job Cell"));
        Intent intent = new Intent(v.getContext(), JobActivity.class);
        intent.putExtra("jobId", job.getId());
        v.getContext().startActivity(intent);
    }

    public void setData(RealmJob job) {
        this.job = job;
        Media jobMedia = job.get_media();

        // Missing or unnamed media becomes an image entry named job_default, so a job without
        // media still shows a picture.
        if (jobMedia == null || jobMedia.getName() == null || jobMedia.getName().isEmpty()) {
            jobMedia = new Media();
            jobMedia.setType("image");
            jobMedia.setName("job_default");
        }

        if (jobMedia.getType().equalsIgnoreCase("image")) {
            // Only image media are loaded, with event_default.png passed as the fallback name;
            // other types leave the image view untouched.
            Utils.setImage(imageView, jobMedia, "event_default.png");
        }
        setJobTitle(job);
        setJobDateTime(job);
        setJobCompany(job);
    }
}
