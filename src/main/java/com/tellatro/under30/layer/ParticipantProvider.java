/*
 * In-memory directory of chat participants, keyed by user id. The constructor fills it
 * synchronously from the users stored in Realm. createUsers later merges a server user list into
 * the map, writes the same list back to Realm and posts an event so the conversation list redraws
 * with the new names. getParticipant looks up one entry by id, and getParticipants copies all
 * entries, or those matching a name filter, into a map the caller may supply.
 */
package com.tellatro.under30.layer;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.fragment.AtlasConversationsFragment;
import com.tellatro.under30.model.User;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.utils.realm.RealmUtils;
import com.calroto.atlas.Atlas;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;

public class ParticipantProvider implements Atlas.ParticipantProvider {

    /**
     * Keyed by user id, so a user seen again replaces the earlier Participant instead of appearing
     * twice.
     */
    private final HashMap<String, Participant> mParticipantMap;
    private Callback<List<User>> callback;

    public ParticipantProvider() {

        mParticipantMap = new HashMap<String, Participant>();
        load();
    }

    private List<Participant> getAll() {
        synchronized (mParticipantMap){
            // Takes a snapshot copy under the map's lock, so filtering iterates a stable list.
            return new ArrayList<Participant>(mParticipantMap.values());
        }
    }

    private void load() {
        // Reads every stored User on the caller's thread; because the constructor runs this, a new
        // provider is usable before any network call returns.
        List<User> users = ForbesApplication.getRealm().allObjects(User.class);

        if(users.size() != 0)
            for(User user : users){
                mParticipantMap.put(user.getId(), new Participant(user));
            }
    }

    public void createUsers(final List<User> response) {

        // Null entries are skipped, and a non-null user overwrites the entry with the same id.
        Utils.map(response, new Utils.Map<User>() {
            @Override
            public void func(User user) {
                if(user != null)
                mParticipantMap.put(user.getId(), new Participant(user));
            }
        });

        ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Persists the raw list so the next provider built through load starts with these
                // users.
                RealmUtils.get().update(response);
            }
        });

        // Posted after both the map and the store are updated, so listeners read the new names.
        ForbesApplication.getBus().post(new AtlasConversationsFragment.UpdateConversationEvent());
    }

    /**
     * @return One Participant specified by id, or null if not found.
     */
    @Override
    public Atlas.Participant getParticipant(String id) {
        return mParticipantMap.get(id);
    }

    @Override
    public Map getParticipants(String filter, final Map result) {
        // A null result map gets a new HashMap; otherwise the caller's map is edited in place and
        // returned.
        final Map fill = (result == null) ? new HashMap() : result;

        if (filter == null) {
            // Copy all the values into the result map.
            for (Participant participant : getAll()) {
                fill.put(participant.getId(), participant);
            }
        } else {
            // Add matching participants to fill, remove non-matching participants from fill.
            for (Participant participant : getAll()) {
                boolean add = false;

                // Search first name
                if (participant.firstName != null && participant.firstName.toLowerCase().contains(filter)) {
                    add = true;
                }

                // Search last name
                if (!add && participant.lastName != null && participant.lastName.toLowerCase().contains(filter)) {
                    add = true;
                }

                // Add to or remove from result
                if (add) {
                    fill.put(participant.getId(), participant);
                } else {
                    // Removing non-matches lets a map left over from a broader query be narrowed
                    // in place.
                    fill.remove(participant.getId());
                }
            }
        }
        return fill;
    }
    public void setCallback(Callback<List<User>> callback) {
        this.callback = callback;
    }

}
