/*
 * Lets the user choose whether a post also goes to Twitter, Facebook and, for VIP users, is marked
 * as a VIP post, and then posts to the chosen networks. onCreateView inflates the buttons and
 * reads the Twitter keys into static fields. It uses stored SocialMediaToken records in Realm to
 * decide whether Facebook shows a share toggle or a login button. Selecting Twitter without a
 * logged-in record starts TwitterActivity for a result. onActivityResult then saves the returned
 * OAuth values, or hands other results to setButtonsOnResults, which restores the buttons and
 * forwards Facebook results to the callback manager. setContext must be called before the view is
 * created, and post reads the flags set by the click handlers.
 */
package com.tellatro.under30.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.FacebookActivity;
import com.tellatro.under30.activity.TwitterActivity;
import com.tellatro.under30.model.SocialMediaToken;
import com.tellatro.under30.utils.ColorTransformation;
import com.tellatro.under30.utils.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;

import twitter4j.auth.RequestToken;

public class SocialMediaFragment extends Fragment {

	/**
	 * True when that network is selected for the next post; toggled by the share buttons and read
	 * by post.
	 */
	private boolean pressFacebook, pressTwitter;
	private ImageButton facebookShareButton, twitterShare;

	private LoginButton facebookLoginButton;
	private ImageView vipPostButton;

	/**
	 * Returned by isPostVip and changed only by the VIP button's listener.
	 */
	private boolean setVip = false;
	private Context context;

	/**
	 * Static request token that saveTwitterInformation serializes into the saved Twitter record;
	 * this class only reads it.
	 */
	public static RequestToken token;

	/**
	 * Filled from string resources on every onCreateView and kept static so other classes can read
	 * them.
	 */
	public static String TWITTER_CONSUMER_KEY;
	public static String TWITTER_CONSUMER_SECRET;

	private String oauthToken, oauthVerifier;
	private FacebookActivity facebook;
	private CallbackManager callbackManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View socialMediaView = inflater.inflate(R.layout.share_social_media, container, false);

		TWITTER_CONSUMER_KEY = getResources().getString(R.string.twitter_consumer_key);
		TWITTER_CONSUMER_SECRET = getResources().getString(R.string.twitter_consumer_secret);

		// Constructed directly and used as a helper object for Facebook login and posting, not
		// started as an activity.
		facebook = new FacebookActivity();

		vipPostButton = (ImageView) socialMediaView.findViewById(R.id.vip_post_toggle);
		facebookLoginButton = (LoginButton) socialMediaView.findViewById(R.id.share_facebook_login);
		facebookShareButton = (ImageButton) socialMediaView.findViewById(R.id.share_facebook);
		twitterShare = (ImageButton) socialMediaView.findViewById(R.id.share_twitter);

		pressFacebook = false;
		pressTwitter = false;

		// checkVipPostEnabled reads the context field, so setContext must already have been
		// called, and both checks need the views found above.
		checkVipPostEnabled();
		checkFacebookLogin();

		facebookShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The selected state shows the _disabled drawable and the unselected state shows
				// _enabled, so the first tap selects the network.
				if ( pressFacebook ) {
					facebookShareButton.setBackgroundResource(R.drawable.profile_facebook_enabled);
					pressFacebook = false;
				} else {
					facebookShareButton.setBackgroundResource(R.drawable.profile_facebook_disabled);
					pressFacebook = true;
				}
			}
		});

		twitterShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ( pressTwitter ) {
					twitterShare.setBackgroundResource(R.drawable.profile_twitter_enabled);
					pressTwitter = false;
				} else {
					twitterShare.setBackgroundResource(R.drawable.profile_twitter_disabled);
					pressTwitter = true;

					// A login screen starts only when no Twitter record exists or the first one is
					// not logged in; onActivityResult matches its request code 0.
					RealmResults<SocialMediaToken> results = ForbesApplication.getRealm().where(SocialMediaToken.class).contains("name", "Twitter").findAll();
					if ( results.isEmpty() || results.get(0).getIsLoggedIn() == false ) {
						Intent twitterLogin = new Intent(getActivity(), TwitterActivity.class);
						startActivityForResult(twitterLogin, 0);
					}
				}
			}
		});

		return socialMediaView;
	}

	private void checkFacebookLogin() {
		// Only the first matching record decides, and any name containing "Facebook" matches.
		RealmResults<SocialMediaToken> results = ForbesApplication.getRealm().where(SocialMediaToken.class).contains("name", "Facebook").findAll();

		// Logged-in users get the share toggle. Everyone else gets the LoginButton, which selects
		// Facebook on click and stores the CallbackManager returned by facebook.login for
		// setButtonsOnResults.
		if ( results.isEmpty() == false && results.get(0).getIsLoggedIn() ) {
			facebookShareButton.setVisibility(View.VISIBLE);
		} else {
			facebookLoginButton.setVisibility(View.VISIBLE);
			facebookLoginButton.setBackgroundResource(R.drawable.profile_facebook_enabled);
			facebookLoginButton.setPublishPermissions("publish_actions");
			facebookLoginButton.setFragment(SocialMediaFragment.this);

			facebookLoginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					facebookLoginButton.setBackgroundResource(R.drawable.profile_facebook_disabled);
					pressFacebook = true;

					callbackManager = facebook.login(facebookLoginButton);
				}
			});
		}
	}

	private void checkVipPostEnabled() {
		// Only for VIP users is the ribbon badge tinted black, shown and wired to a listener;
		// otherwise the button keeps its layout visibility and setVip stays false.
		if ( Utils.isVipUser(PreferenceManager.getDefaultSharedPreferences(context)) ) {
			RequestCreator builder = Picasso.with(context).load(R.drawable.badge_ribbon);
			builder.transform(new ColorTransformation(context.getResources().getColor(R.color.md_black_1000)));
			builder.into(vipPostButton);
			vipPostButton.setVisibility(View.VISIBLE);

			vipPostButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if ( !setVip ) {
						setVip = true;
						vipPostButton.setBackgroundResource(R.drawable.circle_accent);
					} else {
						setVip = false;
						vipPostButton.setBackgroundResource(R.drawable.circle_gray);
					}
				}
			});
		}
	}

	private void saveTwitterInformation() {
		// Builds a record named "Twitter", marked as logged in and as a first login, from the
		// OAuth values stored by onActivityResult and the static token.
		final SocialMediaToken twitterToken = new SocialMediaToken();
		byte[] oauthRequestTokenBytes = convertTokenToBytes(token);

		twitterToken.setName("Twitter");
		twitterToken.setOauthToken(oauthToken);
		twitterToken.setOauthVerifier(oauthVerifier);
		twitterToken.setRequestToken(oauthRequestTokenBytes);
		twitterToken.setIsLoggedIn(true);
		twitterToken.setFirstLogin(true);

		// copyToRealmOrUpdate writes the record inside a transaction and updates an existing one
		// with the same primary key.
		ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
			@Override
			public void execute(Realm realm) {
				realm.copyToRealmOrUpdate(twitterToken);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A successful Twitter login is result code 1. A missing verifier undoes the Twitter
		// selection and shows an error; otherwise the tokens are saved. Every other result goes to
		// setButtonsOnResults.
		if ( requestCode == 0 && resultCode == 1 ) {
			oauthToken = data.getExtras().getString("oauth_token");
			oauthVerifier = data.getExtras().getString("oauth_verifier");

			if ( oauthVerifier == null ) {
				twitterShare.setBackgroundResource(R.drawable.profile_twitter_enabled);
				pressTwitter = false;

				Toast.makeText(getActivity(), getResources().getString(R.string.incorrect_twitter_credentials), Toast.LENGTH_LONG).show();
			} else {
				saveTwitterInformation();
			}
		} else {
			setButtonsOnResults(requestCode, resultCode, data);
		}
	}

	/**
	 * A cancelled Twitter login resets the button image. For request code 64206, success passes
	 * the result to callbackManager and swaps the login button for the share toggle shown as
	 * selected, while cancel resets the login button image.
	 */
	private void setButtonsOnResults(int requestCode, int resultCode, Intent data) {
		if ( requestCode == 0 && resultCode == Activity.RESULT_CANCELED ) {
			twitterShare.setBackgroundResource(R.drawable.profile_twitter_enabled);
		} else if ( requestCode == 64206 && resultCode == Activity.RESULT_OK ) {
			callbackManager.onActivityResult(requestCode, resultCode, data);

			facebookLoginButton.setVisibility(View.GONE);
			facebookShareButton.setVisibility(View.VISIBLE);
			facebookShareButton.setBackgroundResource(R.drawable.profile_facebook_disabled);
		} else if ( requestCode == 64206 && resultCode == Activity.RESULT_CANCELED ) {
			facebookLoginButton.setBackgroundResource(R.drawable.profile_facebook_enabled);
		}
	}

	public boolean isPostVip() {
		return setVip;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Java-serializes the token into bytes for storage. On IOException the failure is logged to
	 * Crashlytics, and whatever bytes were written so far, possibly none, are returned.
	 */
	public byte[] convertTokenToBytes(RequestToken inputToken) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		ObjectOutputStream objectStream;
		try {
			objectStream = new ObjectOutputStream(byteStream);
			objectStream.writeObject(inputToken);
		} catch ( IOException e ) {
			Crashlytics.logException(e);
		}

		return byteStream.toByteArray();
	}

	public void post(String message) {
		post(message, null);
	}

	/**
	 * Appends " #" and the tenant name, so "Hello" becomes "Hello #" followed by that name. Each
	 * selected network gets the same text and attachment, with Twitter going through a new
	 * TwitterActivity instance; attachment is null when the one-argument overload is used.
	 */
	public void post(String message, File attachment) {
		message += " #" + getResources().getString(R.string.tenant_name);

		if ( pressTwitter ) {
			new TwitterActivity().post(context, message, attachment);
		}
		if ( pressFacebook ) {
			facebook.post(context, message, attachment);
		}
	}
}
