/*
 * Shows a borderless, untitled dialog announcing a match with another user, with that user's name
 * and a face-cropped photo. The user comes from the static field set by newInstance, which must
 * run before onCreateDialog. Tapping the photo opens the member screen, and "get in touch" opens a
 * messaging screen for an existing or new conversation. Every dismissal posts a ConnectFetchEvent
 * with fetching set to false on the application bus.
 */
package com.tellatro.under30.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cloudinary.Transformation;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.AtlasMessagesScreen;
import com.tellatro.under30.event.ConnectFetchEvent;
import com.tellatro.under30.model.User;
import com.tellatro.under30.utils.Utils;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.model.Conversation;

import java.util.List;

public class TinderMatch extends DialogFragment {

	private Button getInTouch, dismissMatch;
	private ImageView profileImage;
	private TextView profileName;

	/**
	 * Static, so every TinderMatch shares it; it holds the last user passed to newInstance.
	 */
	private static User user;

	/**
	 * Called on an existing instance: it returns a fresh dialog fragment and sets the shared user
	 * that the new dialog will display.
	 */
	public TinderMatch newInstance(User newUser) {
		TinderMatch dialogFragment = new TinderMatch();
		user = newUser;
		return dialogFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View tinderView = getActivity().getLayoutInflater().inflate(R.layout.tinder_match, null);
		tinderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(tinderView);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		profileImage = (ImageView) tinderView.findViewById(R.id.tinder_match_user_image);
		profileName = (TextView) tinderView.findViewById(R.id.tinder_match_user_name);
		getInTouch = (Button) tinderView.findViewById(R.id.tinder_match_get_in_touch);
		dismissMatch = (Button) tinderView.findViewById(R.id.tinder_match_dismiss);

		profileName.setText(user.getFullName());

		// Requests a 110 by 180 thumbnail cropped around faces at quality 50, falling back to the
		// placeholder image named in resources when the picture is not available.
		Transformation profileTransformation = new Transformation()
				.quality(50)
				.defaultImage(getActivity().getString(R.string.profile_placeholder))
				.crop("thumb")
				.gravity("faces")
				.width(110)
				.height(180);

		String url = ForbesApplication.cloudinary.url().transformation(profileTransformation).generate(user.getPicture());

		// fit() scales the downloaded image to the ImageView's measured size.
		Picasso.with(getActivity())
				.load(url)
				.fit().into(profileImage);


		profileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				Utils.openMemberActivity(getActivity(), user.getId(), user.getFullName(), false);
			}
		});

		getInTouch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent loadIntent = new Intent(v.getContext(), AtlasMessagesScreen.class);
				LayerClient layerClient = ForbesApplication.getLayerApi().getLayerClient();

				// Without a Layer client the dialog is still dismissed but no screen opens.
				if ( layerClient != null ) {
					List<Conversation> convoList = layerClient.getConversationsWithParticipants(new String[] {user.getId()});

					// With no conversation yet, the user's id and name are passed so the messages
					// screen starts a new one; otherwise the first matching conversation's URI is
					// passed.
					if ( convoList.size() == 0 ) {
						loadIntent.putExtra("conversation.new", true);
						loadIntent.putExtra("user.id", user.getId());
						loadIntent.putExtra("user.name", user.getUserName());
					} else {
						loadIntent.putExtra("conversation.uri", convoList.get(0).getUri().toString());
					}

					v.getContext().startActivity(loadIntent);
				}
			}
		});

		dismissMatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TinderMatch.this.dismiss();
			}
		});

		return dialog;
	}

	/**
	 * Runs for every dismissal, including the button handlers, so subscribers on the bus learn
	 * that fetching has stopped.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		ConnectFetchEvent event = new ConnectFetchEvent();
		event.setFetchingResponse(false);

		ForbesApplication.getBus().post(event);
	}

}
