/*
 * Names the app's package level; BRONZE is its only value.
 */
package com.miretra.api;

public enum PackageType { BRONZE }
