/*
 * Declares an empty public final class that has no members.
 */
package com.evrivel.ue4;

public final class PlaceholderHolder {}
