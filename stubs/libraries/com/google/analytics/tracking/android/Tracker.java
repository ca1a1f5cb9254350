/*
 * Stand-in for Google Analytics v2's Tracker, which no registry serves. The app only holds it.
 */
package com.google.analytics.tracking.android;

public class Tracker {
}
