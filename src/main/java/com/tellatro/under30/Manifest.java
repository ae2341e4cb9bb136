/*
 * Holds the custom cloud-to-device message permission name for this application id.
 */
package com.tellatro.under30;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.tellatro.under30.permission.C2D_MESSAGE";
  }
}
