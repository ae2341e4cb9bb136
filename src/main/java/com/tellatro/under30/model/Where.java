/*
 * Holds optional query filter criteria as public fields, including nested and/or arrays for
 * combining conditions; a field left null is simply unset.
 */
package com.tellatro.under30.model;

public class Where {
    public String id;
    public String type; //: "User",
    public String name;
    public String ownerId;
    public String userId;
    public String followeeId;
    public String followerId;
    public And[] and; //: [{},{}],
    public Or[] or; //: [{},{}]
    public Badges _badges;
    public BadgeYears badgeYears;
    public String category;
    public String locationCity;
    public String locationState;
    public String locationCountry;
    public String startDate;

}
