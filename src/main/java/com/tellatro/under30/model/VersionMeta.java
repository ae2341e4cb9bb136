/*
 * Declares an empty model type with no fields or methods of its own.
 */
package com.tellatro.under30.model;

public class VersionMeta {
}
