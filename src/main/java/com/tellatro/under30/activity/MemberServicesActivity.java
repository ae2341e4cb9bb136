/*
 * Shows a fixed five-row menu of member services and opens the one tapped. onCreate attaches the
 * adapter to an empty list, then fills the list and calls notifyDataSetChanged so the rows appear.
 * A tap hands the row position to onItemSelected, which matches it against the position constants.
 * The Facebook row starts a view intent directly, while each other row opens ForbesBrowser with a
 * link from string resources plus an authenticate extra. The home arrow in the action bar closes
 * the screen.
 */
package com.tellatro.under30.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tellatro.under30.R;

import java.util.ArrayList;

public class MemberServicesActivity extends AppCompatActivity
{
    //Item List Ids
    private final static int FACEBOOK = 0;
    /**
     * These values are list positions, so they must follow the order of the list.add calls in
     * onCreate; adding or moving a row there without renumbering here sends taps to the wrong
     * link.
     */
    private final static int MEMBER_FAQ = 1;
    private final static int BOOK_TRAVEL = 2;
    private final static int MARKETPLACE = 3;
    private final static int CONTACT_A_CONCIERGE = 4;

    public ArrayList<String> list;
    private ArrayAdapter adapter;
    private String label;

    /**
     * getPackageInfo throws when the Facebook app package is not installed, which drops into the
     * catch. Both outcomes are ACTION_VIEW intents and differ only in the URI: the group link from
     * resources when the app exists, a fixed web address otherwise.
     */
    public static Intent getOpenFacebookIntent( Context context )
    {
        try
        {
            context.getPackageManager().getPackageInfo( "com.facebook.katana", 0 );
            return new Intent( Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.facebook_group_link) ) ) ;

        }
        catch( Exception e )
        {
            return new Intent( Intent.ACTION_VIEW, Uri.parse( "https://www.facebook.com/groups/000000000000000" ) );
        }
    }

    /**
     * position comes straight from the ListView tap, so it is 0 to 4 with the five rows added in
     * onCreate. The Facebook case returns early and never uses the browser intent built above;
     * every other case falls through to the shared extras.
     */
    private void onItemSelected(Context context, int position)
    {
        Intent intent;
        String uri = "" ;
        intent = new Intent(context, ForbesBrowser.class);

        switch(position)
        {
            case FACEBOOK:
                context.startActivity(getOpenFacebookIntent(context));
                return;
            case MEMBER_FAQ:
                uri = getResources().getString(R.string.member_faq_link);
                break;
            case BOOK_TRAVEL:
                uri = getResources().getString(R.string.book_travel_link);
                break;
            case MARKETPLACE:
                uri = getResources().getString(R.string.marketplace_link);
                break;
            case CONTACT_A_CONCIERGE:
                uri = getResources().getString(R.string.contact_a_concierge_link);
                break;
        }
        // ForbesBrowser reads both extras; the URL extra carries the resource link picked by the
        // switch.
        intent.putExtra(ForbesBrowser.INTENT_AUTHENTICATE, "authenticate");
        intent.putExtra(ForbesBrowser.INTENT_URL_STRING, uri);
        context.startActivity(intent);

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_listview);
        ListView listView = (ListView) findViewById(R.id.more_list);

        listView.setBackgroundColor(getResources().getColor(R.color.app_detail_background_color));
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.app_detail_separator_view_color)));
        listView.setDividerHeight(1);

         /* Call back class for list view
         * Parameters: application context, id of list view layout, empty list object
         * return: completed list view
         * */
        list = new ArrayList();
        adapter = new ArrayAdapter<String>( getApplicationContext(), R.layout.more_list_textview, list )
        {
            View v;
            public View getView( int position, View convertView, ViewGroup parent)
            {
                // A recycled row from the ListView is reused, so inflation happens only for new
                // rows; the text is set on every call because a recycled row still shows its
                // previous label.
                v = convertView;
                if ( v==null )
                {
                    LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                    v = inflater.inflate( R.layout.more_list_textview, null );
                }

                TextView textView = ( (TextView) v.findViewById( R.id.more_item_text_view ) );
                textView.setText( getItem(position));

                return v;
            }
        };//callback class for list view

        // The adapter holds the same list object, so rows added after setAdapter show up once
        // notifyDataSetChanged runs.
        listView.setAdapter(adapter);

        list.add("Facebook");
        list.add("Member FAQ");
        list.add("Book Travel");
        list.add("Marketplace");
        list.add("Contact a Concierge");
        adapter.notifyDataSetChanged();

        // click listener for list view
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                //sets the label of the selected item
                MemberServicesActivity.this.label = parent.getItemAtPosition(position).toString();
                onItemSelected(view.getContext(), position);
            }//onItemClick method for list view on click listener
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            // The up arrow closes the screen; any other item goes to the superclass, and its
            // result is returned.
            case android.R.id.home:
                finish();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }
}
