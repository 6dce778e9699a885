/*
 * Lists the three ways monitor rows can be grouped, each with the label its chooser shows.
 */
package com.alvero.monitor2;

public enum Grouping {
  WAITER("Waiting / Blocked Thread"),
  OWNER("Blocker Thread"),
  CLASS("Monitor Class");

  private final String myDescription;

  Grouping(String description) {
    myDescription = description;
  }

  public String getDescription() {
    return myDescription;
  }
}
