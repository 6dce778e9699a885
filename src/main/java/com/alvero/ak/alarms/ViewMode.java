/*
 * Modes a view can open in; EventsView passes the chosen one to its ColorPolicy.
 */
package com.alvero.ak.alarms;

public enum ViewMode {
  ALL,
  DEFAULT,
  DEFAULT2
}
