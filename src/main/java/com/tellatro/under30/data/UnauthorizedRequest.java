/*
 * Empty type with only a no-argument constructor and no fields.
 */
package com.tellatro.under30.data;

public class UnauthorizedRequest {
    public UnauthorizedRequest(){

    }
}
