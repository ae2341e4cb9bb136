/*
 * Plain holder for one combined filter clause: a hashtag match, an end-date bound, alternative Or
 * clauses and a type.
 */
package com.tellatro.under30.model;

public class And {
    public HashTag _tags;
    public EndDate endDate;
    public Or[] or;
    public String type;
}
