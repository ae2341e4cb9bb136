/*
 * Realm object holding eleven boolean switches, each read through an is-prefixed getter and
 * written through a plain setter, with no logic between them. A flag that was never set reads
 * false, Java's default for boolean fields, so an unset switch cannot be told apart from one
 * stored as false.
 */
package com.tellatro.under30.model;

import io.realm.RealmObject;

public class FeatureFlags extends RealmObject {
    /**
     * Realm maps each field to a schema column by name, so renaming or removing a flag changes the
     * stored schema and needs a matching migration.
     */
    private boolean createEventButton;
    private boolean eventRSVPFlag;
    private boolean forbesSummitAgenda;
    private boolean listEvents;
    private boolean memberDirectoryBadgesFilterButton;
    private boolean memberDirectoryCategory;
    private boolean memberDirectorySponsorFilterButton;
    private boolean moreMenuJobBoard;
    private boolean moreMenuQuickConnect;
    private boolean sponsorInterstitial;
    private boolean summitSponsorFlag;

    public boolean isCreateEventButton() {
        return createEventButton;
    }

    public boolean isEventRSVPFlag() {
        return eventRSVPFlag;
    }

    public boolean isForbesSummitAgenda() {
        return forbesSummitAgenda;
    }

    public boolean isListEvents() {
        return listEvents;
    }

    public boolean isMemberDirectoryBadgesFilterButton() {
        return memberDirectoryBadgesFilterButton;
    }

    public boolean isMemberDirectoryCategory() {
        return memberDirectoryCategory;
    }

    public boolean isMemberDirectorySponsorFilterButton() {
        return memberDirectorySponsorFilterButton;
    }

    public boolean isMoreMenuJobBoard() {
        return moreMenuJobBoard;
    }

    public boolean isMoreMenuQuickConnect() {
        return moreMenuQuickConnect;
    }

    public boolean isSponsorInterstitial() {
        return sponsorInterstitial;
    }

    public boolean isSummitSponsorFlag() {
        return summitSponsorFlag;
    }

    public void setCreateEventButton(boolean createEventButton) {
        this.createEventButton = createEventButton;
    }

    public void setEventRSVPFlag(boolean eventRSVPFlag) {
        this.eventRSVPFlag = eventRSVPFlag;
    }

    public void setForbesSummitAgenda(boolean forbesSummitAgenda) {
        this.forbesSummitAgenda = forbesSummitAgenda;
    }

    public void setListEvents(boolean listEvents) {
        this.listEvents = listEvents;
    }

    public void setMemberDirectoryBadgesFilterButton(boolean memberDirectoryBadgesFilterButton) {
        this.memberDirectoryBadgesFilterButton = memberDirectoryBadgesFilterButton;
    }

    public void setMemberDirectoryCategory(boolean memberDirectoryCategory) {
        this.memberDirectoryCategory = memberDirectoryCategory;
    }

    public void setMemberDirectorySponsorFilterButton(boolean memberDirectorySponsorFilterButton) {
        this.memberDirectorySponsorFilterButton = memberDirectorySponsorFilterButton;
    }

    public void setMoreMenuJobBoard(boolean moreMenuJobBoard) {
        this.moreMenuJobBoard = moreMenuJobBoard;
    }

    public void setMoreMenuQuickConnect(boolean moreMenuQuickConnect) {
        this.moreMenuQuickConnect = moreMenuQuickConnect;
    }

    public void setSponsorInterstitial(boolean sponsorInterstitial) {
        this.sponsorInterstitial = sponsorInterstitial;
    }

    public void setSummitSponsorFlag(boolean summitSponsorFlag) {
        this.summitSponsorFlag = summitSponsorFlag;
    }
}
