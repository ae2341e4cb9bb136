package com.calroto.sdk.model;

public interface Model {
    /**
     * Object types
     */
    enum ModelType {
        /**
         * Each constant matches one branch of typeOf below.
         */
        CONVERSATION,
        ANNOUNCEMENT,
        MESSAGE,
        MESSAGE_PART;

        /**
         * Return the type of the provided object.
         *
         * @param object Object for which to return its type
         * @return ObjectType
         */
        public static ModelType typeOf(Model object) {
            // Announcement extends Message, so it must be tested before Message; otherwise
            // announcements would come back as MESSAGE. A null argument falls through to the else
            // branch, where getClass() throws NullPointerException.
            if (object instanceof Conversation) {
                return CONVERSATION;
            } else if (object instanceof Announcement) {
                return ANNOUNCEMENT;
            } else if (object instanceof Message) {
                return MESSAGE;
            } else if (object instanceof MessagePart) {
                return MESSAGE_PART;
            } else {
                throw new IllegalArgumentException("Invalid object type: " + object.getClass());
            }
        }
    }
}
