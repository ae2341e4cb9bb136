/*
 * Holds a lower date bound under the field name gt.
 */
package com.tellatro.under30.model;

import java.util.Date;

public class EndDate {
    public Date gt;
}
