/*
 * Adapts an app User into the chat UI's participant. The user name is split at its first space
 * into a first and a last name, the id is kept, and an empty picture id falls back to a
 * placeholder. getImageUrl turns that picture into a Cloudinary URL for a small round thumbnail.
 */
package com.tellatro.under30.layer;

import android.text.TextUtils;

import com.cloudinary.Transformation;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.model.User;
import com.calroto.atlas.Atlas;

public class Participant implements Atlas.Participant {

    String firstName;
    String lastName;
    String userId;
    String picture;

    public Participant(User user)  {
        String userName = user.getUserName();
        // Example: "Mary Ann Smith" gives first name "Mary" and last name "Ann Smith", while
        // "Mary" gives "Mary" and an empty last name.
        int index = userName.indexOf(' ');

        if (index != -1) {
            firstName = userName.substring(0, index);
            lastName = userName.substring(index + 1, userName.length());
        } else {
            firstName = userName;
            lastName = "";
        }

        userId = user.getId();
        if(!TextUtils.isEmpty(user.getPicture()))
            picture = user.getPicture();
        else
            picture = ForbesApplication.PLACEHOLDER_PROFILE;
    }

    /**
     * @return The first name of the participant.
     */
    @Override
    public String getFirstName() {
        return firstName;
    }

    /**
     * @return The last name of the participant.
     */
    @Override
    public String getLastName() {
        return lastName;
    }

    /**
     * @return The unique id of this participant.
     */
    public String getId() {
        return userId;
    }


    @Override
    public String getImageUrl() {
        // Builds a 40x40 PNG that is cropped to fill and rounded with the maximum radius into a
        // circle. The placeholder is also set as Cloudinary's default image, for ids it cannot
        // find.
        return ForbesApplication.cloudinary.url().format("png").transformation(new Transformation()
                .defaultImage(ForbesApplication.PLACEHOLDER_PROFILE)
                .width(40)
                .height(40)
                .crop("fill")
                .radius("max")
                .defaultImage(ForbesApplication.PLACEHOLDER_PROFILE))
                .generate(picture);
    }
}
