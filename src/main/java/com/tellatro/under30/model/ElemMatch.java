/*
 * Plain holder for name, text and type, used as the element-match criterion by Badges and HashTag.
 */
package com.tellatro.under30.model;

public class ElemMatch {
    public String name;
    public String text;
    public String type;
}
