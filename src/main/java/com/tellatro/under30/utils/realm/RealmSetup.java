/*
 * Registers the app's merge rules on the shared RealmUtils instance as a side effect of
 * construction, so a RealmSetup must exist before saves depend on them. Users get name
 * normalization and a bounded birth date before merging; Users, Posts and Notifications get update
 * strategies naming which objects to merge; three boolean flags get a field strategy that makes
 * the stored value win.
 */
package com.tellatro.under30.utils.realm;

import com.tellatro.under30.model.Notification;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.model.User;
import com.tellatro.under30.utils.realm.RealmClassComparison.RealmFieldStrategy;

import io.realm.RealmObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class RealmSetup {

    public RealmSetup() {

        RealmPreUpdateStrategy<User> realmUserDataPreUpdateStrategy = new RealmPreUpdateStrategy<User>() {

            @Override
            public Class getUpdateClass() {
                return User.class;
            }

            @Override
            public String[] getIgnoreFields() {
                // Since we handle the username
                return new String[] { "userName" };
            }

            @Override
            public void preUpdate(User updateObject) {
                User user = updateObject;
                String fullName = user.getFullName();
                String name = user.getName();
                // With no full name, all three name fields take name; otherwise userName takes
                // fullName and name is written back unchanged.
                if (fullName == null || fullName.isEmpty()) {
                    user.setUserName(name);
                    user.setName(name);
                    user.setFullName(name);
                } else {
                    user.setUserName(fullName);
                    user.setName(name);
                }

                User realmUser = user;
                if (realmUser.getDateOfBirth() != null) {
                    Date dateOfBirth = realmUser.getDateOfBirth();
                    DateTime nsDate = new DateTime(dateOfBirth);
                    // The year is read in the default time zone; for example 1850 or 2040 clears
                    // dateOfBirth, while 1900 and 2038 are kept.
                    if (nsDate.getYear() < 1900 || nsDate.getYear() > 2038) {
                        realmUser.setDateOfBirth(null);
                    }
                }
            }
        };

        // Returns the user itself, so each saved User is merged with its own stored record.
        RealmUpdateStrategy<User> realmUserDataUpdateStrategy = new RealmUpdateStrategy<User>() {

            @Override
            public Class getUpdateStrategyClass() {
                return User.class;
            }

            @Override
            public List<? extends RealmObject> update(User updateObject) {
                return Arrays.asList(updateObject);
            }
        };

        RealmUpdateStrategy<Post> realmPostDataUpdateStrategy = new RealmUpdateStrategy<Post>() {

            @Override
            public Class getUpdateStrategyClass() {
                return Post.class;
            }

            @Override
            public List<? extends RealmObject> update(Post updateObject) {
                return Arrays.asList(updateObject);
            }
        };

        RealmUpdateStrategy<Notification> notificationUpdateStrategy = new RealmUpdateStrategy<Notification>() {

            @Override
            public Class getUpdateStrategyClass() {
                return Notification.class;
            }

            @Override
            public List<? extends RealmObject> update(Notification updateObject) {
                // Merges the user attached to the notification's content instead of the
                // notification, so getContent must be non-null here.
                return Arrays.asList(updateObject.getContent()
                        .getUser());
            }
        };

        // addPreUpdateStrategy applies "userName" as an ignore field whether or not User's
        // comparison already exists, so the order of these calls doesn't matter.
        RealmUtils.get()
                .addPreUpdateStrategy(realmUserDataPreUpdateStrategy);

        RealmUtils.get()
                .addUpdateStrategy(realmUserDataUpdateStrategy);

        RealmUtils.get()
                .addUpdateStrategy(realmPostDataUpdateStrategy);

        RealmUtils.get()
                .addUpdateStrategy(notificationUpdateStrategy);

        // Each flag below goes to the comparison for its class and replaces the null-or-empty
        // default for that one field.
        RealmUtils
                .get()
                .addFieldStrategy(
                        useInternalBooleanAlways(Post.class, "isProfilePost"));

        RealmUtils
                .get()
                .addFieldStrategy(
                        useInternalBooleanAlways(Post.class,
                                "isFeedPost"));

        RealmUtils
                .get()
                .addFieldStrategy(
                        useInternalBooleanAlways(User.class,
                                "skipOnboarding"));

    }

    /**
     * Keeps the stored value whenever either side is true; when both values are Booleans the
     * merged result always equals the stored one, since the both-false case already agrees.
     */
    private RealmFieldStrategy useInternalBooleanAlways(
            final Class clazz, final String fieldName) {
        return new RealmFieldStrategy() {

            @Override
            public Class getUpdateClass() {
                return clazz;
            }

            @Override
            public String getFieldName() {
                return fieldName;
            }

            @Override
            public boolean shouldTakeRealmData(Object fromApi,
                                               Object fromDb) {

                // Values that aren't Booleans, including null, count as false.
                Boolean oldBool = false;
                Boolean newBool = false;
                if (fromDb instanceof Boolean) {
                    oldBool = (Boolean) fromDb;
                }
                if (fromApi instanceof Boolean) {
                    newBool = (Boolean) fromApi;
                }

                // For example stored false and API true returns true, so compareObjects writes the
                // stored false over the API's true; stored true and API false also writes true.
                return oldBool || newBool;
            }

        };
    }
}
