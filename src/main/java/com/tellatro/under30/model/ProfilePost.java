/*
 * Carries the same post fields as Post plus a hasLiked flag, as a separate Realm-persisted class,
 * so these objects live in their own Realm table and are not mixed with Post objects. Boolean
 * accessors here use the is prefix (isAnimate, isHasLiked, isSponsored, isVoted), while the feed
 * and profile flags keep getIs. Code moving between Post and ProfilePost must therefore use the
 * matching names. All accessors only store or return fields.
 */
package com.tellatro.under30.model;

import com.google.gson.annotations.Expose;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

public class ProfilePost extends RealmObject {
    private String channel;
    private RealmList<Comment> comments;
    /**
     * Counts are not tied to their lists. Neither setComments nor setCommentsCount updates the
     * other, and the same holds for likesCount and likes.
     */
    private int commentsCount;
    private String content;
    private Date dateCreated;
    private Date dateModified;
    private Event event;
    private String eventId;
    private boolean hasLiked;
    private String id;
    @Expose(serialize = false)
    private boolean isFeedPost;
    @Expose(serialize = false)
    private boolean isProfilePost;
    /**
     * A plain field like most others; its getter here is isSponsored(), while Post's getter for
     * the same field is getIsSponsored().
     */
    private boolean isSponsored;
    private RealmList<Like> likes;
    private int likesCount;
    private RealmList<Respondent> respondents;
    private User user;
    private String userId;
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

    /**
     * Gson and Realm work on the fields, so these is-prefixed getter names affect neither JSON
     * keys nor stored column names.
     */
    public boolean isAnimate() {
        return this.animate;
    }

    public boolean isHasLiked() {
        return this.hasLiked;
    }

    public boolean isSponsored() {
        return this.isSponsored;
    }

    public boolean isVoted() {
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

    public void setHasLiked(boolean hasLiked) {
        this.hasLiked = hasLiked;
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
