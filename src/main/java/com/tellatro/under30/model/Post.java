/*
 * Describes one post as a Realm-persisted object that Gson can also read from JSON or write to
 * JSON. Related data is held as object references (user, event, like, media, poll) and also as
 * plain ids (userId, eventId). Comments, likes, respondents and tags are RealmList relations.
 * Accessors only read or write fields; none of them derives or checks a value.
 */
package com.tellatro.under30.model;

import com.google.gson.annotations.Expose;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

public class Post extends RealmObject {
    private String channel;
    private RealmList<Comment> comments;
    /**
     * This count is kept apart from the comments list: setComments does not update it, and
     * setCommentsCount does not touch the list, so the two can differ.
     */
    private int commentsCount;
    private String content;
    private Date dateCreated;
    private Date dateModified;
    private Event event;
    private String eventId;
    private String id;
    @Expose(serialize = false)
    private boolean isFeedPost;
    @Expose(serialize = false)
    private boolean isProfilePost;
    /**
     * Unlike the two flags above, this one is serialized.
     */
    private boolean isSponsored;
    private RealmList<Like> likes;
    /**
     * Like commentsCount, this count is independent of the likes list, and neither setter updates
     * the other.
     */
    private int likesCount;
    private RealmList<Respondent> respondents;
    private User user;
    private String userId;
    /**
     * A single Like held apart from the likes list; setting it neither adds it to that list nor
     * removes it.
     */
    private Like userLike;
    private Media _media;
    private Poll _poll;
    private RealmList<Tag> _tags;

    @Expose(serialize = false)
    private boolean animate;

    @Expose(serialize = false)
    private boolean voted;

    public String getChannel() {
        return this.channel;
    }

    public RealmList<Comment> getComments() {
        return this.comments;
    }

    public int getCommentsCount() {
        return this.commentsCount;
    }

    public String getContent() {
        return this.content;
    }

    public Date getDateCreated() {
        return this.dateCreated;
    }

    public Date getDateModified() {
        return this.dateModified;
    }

    public Event getEvent() {
        return this.event;
    }

    public String getEventId() {
        return this.eventId;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Boolean getters here use the get prefix, not is. Gson and Realm work on the fields directly,
     * so renaming these getters changes neither the JSON keys nor the stored column names.
     */
    public boolean getIsFeedPost() {
        return this.isFeedPost;
    }

    public boolean getIsProfilePost() {
        return this.isProfilePost;
    }

    public RealmList<Like> getLikes() {
        return this.likes;
    }

    public int getLikesCount() {
        return this.likesCount;
    }

    public RealmList<Respondent> getRespondents() {
        return this.respondents;
    }

    public User getUser() {
        return this.user;
    }

    public String getUserId() {
        return this.userId;
    }

    public Like getUserLike() {
        return this.userLike;
    }

    public Media get_media() {
        return this._media;
    }

    public Poll get_poll() {
        return this._poll;
    }

    public RealmList<Tag> get_tags() {
        return this._tags;
    }

    public boolean getAnimate() {
        return this.animate;
    }

    public boolean getIsSponsored() {
        return this.isSponsored;
    }

    public boolean getVoted() {
        return this.voted;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setComments(RealmList<Comment> comments) {
        this.comments = comments;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDateCreated(Date date) {
        this.dateCreated = date;
    }

    public void setDateModified(Date date) {
        this.dateModified = date;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsFeedPost(boolean isFeedPost) {
        this.isFeedPost = isFeedPost;
    }

    public void setIsProfilePost(boolean isProfilePost) {
        this.isProfilePost = isProfilePost;
    }

    public void setIsSponsored(boolean isSponsored) {
        this.isSponsored = isSponsored;
    }

    public void setLikes(RealmList<Like> likes) {
        this.likes = likes;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public void setRespondents(RealmList<Respondent> respondents) {
        this.respondents = respondents;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserLike(Like like) {
        this.userLike = like;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    public void set_media(Media media) {
        this._media = media;
    }

    public void set_poll(Poll poll) {
        this._poll = poll;
    }

    public void set_tags(RealmList<Tag> tags) {
        this._tags = tags;
    }
}
