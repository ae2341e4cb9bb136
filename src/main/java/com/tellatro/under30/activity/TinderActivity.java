/*
 * Shows match candidates as a stack of swipeable cards and records each left or right swipe with
 * the matches service. The first page loads in onCreate. When three cards remain, the next page is
 * requested with the last card's id as the offset and kept in nextCards until the stack empties. A
 * right swipe that produces a match sets fetchingResponse and opens a match dialog. While that
 * flag is set, cards leaving the stack go into holdCards and right swipes are not sent, until a
 * ConnectFetchEvent from the bus updates the flag and puts the held cards back.
 */
package com.tellatro.under30.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.adapter.TinderCardAdapter;
import com.tellatro.under30.data.IMatchesApi;
import com.tellatro.under30.event.ConnectFetchEvent;
import com.tellatro.under30.fragment.TinderMatch;
import com.tellatro.under30.model.Match;
import com.tellatro.under30.model.SavedMatch;
import com.tellatro.under30.model.User;
import com.tellatro.under30.utils.Utils;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings({"unchecked", "rawtypes"})
public class TinderActivity extends AppCompatActivity implements SwipeFlingAdapterView.OnItemClickListener,
        SwipeFlingAdapterView.onFlingListener {

    // The user whose candidates are fetched and whose decisions are saved.
    private final String userId;
    private IMatchesApi matchesApi;
    private ConcurrentLinkedQueue<ImageView> queue;

    private RelativeLayout parentView;
    private ImageView emptyStack;
    private TextView emptyText;

    // The next page from populateCards, waiting to be shown once the stack is empty.
    private List<SavedMatch> nextCards;
    // True while a match dialog is pending.
    private Boolean fetchingResponse = false ;
    // Cards removed while the flag was set, which fetchResponse puts back.
    private List<SavedMatch> holdCards;

    private TinderCardAdapter cardAdapter;

    // Reads the current user here, so a current user must exist when the activity is instantiated.
    public TinderActivity() {
        userId = ForbesApplication.getClient().getCurrentUser().getId();
        matchesApi = ForbesApplication.getClient().getMatchService();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tinder);

        // Registering lets the bus deliver ConnectFetchEvent to fetchResponse. It is undone in
        // onDestroy.
        ForbesApplication.getBus().register(this);

        final SwipeFlingAdapterView flingContainer = (SwipeFlingAdapterView) findViewById(R.id
                .activity_tinder_cards);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.activity_tinder_progress);
        queue = new ConcurrentLinkedQueue<>();
        nextCards = new ArrayList<>();
        holdCards = new ArrayList<>();
        parentView = (RelativeLayout) findViewById(R.id.tinder_parent);
        emptyStack = (ImageView) findViewById(R.id.activity_tinder_empty);
        emptyText = (TextView) findViewById(R.id.activity_tinder_empty_text);
        emptyText.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));

        // The empty image and text stay visible while loading, and also after a failed or empty
        // load.
        progressBar.setVisibility(View.VISIBLE);
        emptyStack.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
        Picasso.with(this).load(R.drawable.tinder_no_cards).into(emptyStack);

        matchesApi.getCandidates(userId, new retrofit.Callback<List<SavedMatch>>() {
            @Override
            public void success(final List<SavedMatch> candidates, Response response) {
                cardAdapter = new TinderCardAdapter(candidates, TinderActivity.this);
                // The container is bound only here, so the swipe callbacks run only after the
                // adapter exists.
                flingContainer.init(TinderActivity.this, cardAdapter);
                flingContainer.setOnItemClickListener(TinderActivity.this);
                progressBar.setVisibility(View.GONE);
                if (candidates.size() > 0) {
                    emptyStack.setVisibility(View.GONE);
                    emptyText.setVisibility(View.GONE);
                }
                cardAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                progressBar.setVisibility(View.GONE);

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ForbesApplication.getBus().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_tinder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_matches:
                openMatches();
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Show Matches", "Tap",
                        "Matches"));
                break;
        }
        // Both handled items still go on to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void openMatches() {
        startActivity(new Intent(this, MatchesActivity.class));
    }

    @Subscribe
    public void fetchResponse(ConnectFetchEvent event){
        // The flag comes from the event, and held cards go back on the stack whatever its new
        // value is.
        fetchingResponse = event.getFetchingResponse();
        if (!holdCards.isEmpty()) {
            cardAdapter.addItemsBack(holdCards);
            cardAdapter.notifyDataSetChanged();
            holdCards.clear();
        }
    }


    @Override
    public void removeFirstObjectInAdapter() {
        // Only one of these first two branches can run, because the flag does not change between
        // them. When the flag is set the top card moves to holdCards, and otherwise it is dropped.
        if ( cardAdapter.getItemCount() != 0 &&  fetchingResponse ) {
            holdCards.add( (SavedMatch) cardAdapter.getItem(0) );
            cardAdapter.removeItem(0);
        }
        if ( cardAdapter.getItemCount() != 0 && !fetchingResponse ) {
            cardAdapter.removeItem(0);
        }

        // Example: with 4 cards, a swipe leaves 3, and the id of the third card, now the last, is
        // sent as the offset. nextCards is cleared first so an older page is not shown.
        if ( cardAdapter.getItemCount() == 3 ) {
            nextCards.clear();
            populateCards( ((SavedMatch) cardAdapter.getItem( cardAdapter.getItemCount()-1 )).getId() );
        }

        // When the stack runs out, the prefetched page is shown, once. If the prefetch has not
        // returned yet, populateCards adds the page when it does.
        if ( cardAdapter.getItemCount() == 0 ) {
            cardAdapter.addItems(nextCards);
            nextCards.clear();
        }

        cardAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLeftCardExit(Object dataObject) {
        ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Deny Card Swiped", "Swipe", "Tinder Card"));
        // Left swipes are always saved as a denial, even while a match dialog is pending.
        matchesApi.saveDecision(userId, ((SavedMatch) dataObject).getId(), false, new retrofit.Callback<Match>() {
            @Override
            public void success(Match match, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                com.crashlytics.android.Crashlytics.logException(error);
            }
        });
    }

    @Override
    public void onRightCardExit(final Object dataObject) {

        // Right swipes made while a match dialog is pending are dropped without being saved.
        if (!fetchingResponse) {
            ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Confirm Card Swiped", "Swipe",
                    "Tinder Card"));

            matchesApi.saveDecision(userId, ((SavedMatch) dataObject).getId(), true,
                    new retrofit.Callback<Match>() {
                        @Override
                        public void success(Match match, Response response) {

                            // The flag is checked again because another right swipe may have
                            // opened a dialog while this request was in flight.
                            if (match.isMatched() && !fetchingResponse) {
                                fetchingResponse = true;
                                TinderMatch matchDialog = new TinderMatch();
                                matchDialog.newInstance(((SavedMatch)
                                        dataObject).getUser()).show(getFragmentManager(), "dialog");
                            } else if (!match.isMatched()) {
                                // A result that is not a match discards any held cards.
                                holdCards.clear();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            com.crashlytics.android.Crashlytics.logException(error);
                        }
                    });

        }
    }

    @Override
    public void onAdapterAboutToEmpty(int itemsInAdapter) {
        // The placeholder is shown only once the container reports no items left.
        if (itemsInAdapter < 1) {
            emptyStack.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            Picasso.with(this).load(R.drawable.tinder_no_cards).into(emptyStack);
        }
    }

    @Override
    public void onScroll(float scrollProgressPercent) {

    }

    @Override
    public void onItemClicked(int itemPosition, Object dataObject) {
        User user = ((SavedMatch) dataObject).getUser();
        // Cards without a user open nothing.
        if (user != null) {
            Utils.openMemberActivity(this, user.getId(), user.getFullName(), false);
        }
    }

    // Fetches the candidates that follow the given offset
    public void populateCards(final String offset) {
        // The new page replaces any earlier page that was not used.
        matchesApi.getCandidatesWithOffset(userId, offset, new retrofit.Callback<List<SavedMatch>>() {
            @Override
            public void success(final List<SavedMatch> candidates, Response response) {
                nextCards.clear();
                nextCards.addAll(candidates);
                if (candidates.size() > 0) {
                    emptyStack.setVisibility(View.GONE);
                    emptyText.setVisibility(View.GONE);
                }
                // If the stack ran out while the request was pending, the page is shown at once
                // instead of being kept for later.
                if ( cardAdapter.getItemCount() == 0 ) {
                    cardAdapter.addItems( nextCards );
                    nextCards.clear();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                com.crashlytics.android.Crashlytics.logException(error);
            }
        });
    }
}
