/*
 * Defines how the views ask the app about people. A provider maps ids to participants, and
 * getFullName turns an id into a display name, falling back to the raw id.
 */
package com.calroto.atlas;

import java.util.Map;

/**
 * The UI kit's entry point: the participant directory the app hands to the conversation views.
 */
public class Atlas {

    /**
     * A person in a conversation, as the views show them.
     */
    public interface Participant {
        String getFirstName();

        String getLastName();

        String getImageUrl();
    }

    /**
     * Looks participants up by id, or by a lower-case filter on their names.
     */
    public interface ParticipantProvider {
        /**
         * Fills result (or a new map when it is null) with the participants matching filter, keyed
         * by id, and returns it; a null filter matches everyone.
         */
        Map getParticipants(String filter, Map result);

        Participant getParticipant(String id);
    }

    /**
     * "First Last" of the participant with this id, or the id itself when the provider has none.
     */
    public static String getFullName(ParticipantProvider provider, String id) {
        // A null provider and an unknown id both end at the id itself. For example, "Ada" with
        // last name "Lovelace" gives "Ada Lovelace", an empty or null last name gives "Ada", and
        // an unknown "u7" gives "u7".
        Participant participant = provider == null ? null : provider.getParticipant(id);
        if (participant == null) return id;
        String last = participant.getLastName();
        return last == null || last.isEmpty() ? participant.getFirstName() : participant.getFirstName() + " " + last;
    }
}
