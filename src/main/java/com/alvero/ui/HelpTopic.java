/*
 * Identifies a help page by path plus an optional anchor and builds its id and URL. parse and
 * getFullId use the same '#' separator, and fields are final, so withAnchor returns a new topic.
 */
package com.alvero.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An ID of the topic or UI form in the help system.
 */
public final class HelpTopic {
  /**
   * HelpTopic does not override equals, so topics compare by identity.
   */
  @NotNull
  public static final HelpTopic EMPTY = new HelpTopic();

  @NotNull
  private final String path;

  @Nullable
  private final String anchor;

  public HelpTopic(@NotNull String path) {
    this(path, null);
  }

  public HelpTopic(@NotNull String path, @Nullable String anchor) {
    this.path = path;
    this.anchor = anchor;
  }

  private HelpTopic() {
    this("");
  }

  /**
   * @return page path (without file extension)
   */
  @NotNull
  public final String getId() {
    return path;
  }

  @Nullable
  public final String getAnchor() {
    return anchor;
  }

  /**
   * @return page path and anchor joined with '#'
   */
  @NotNull
  public String getFullId() {
    StringBuilder b = new StringBuilder();
    b.append(path);
    if (anchor != null) {
      b.append('#').append(anchor);
    }
    return b.toString();
  }

  @NotNull
  public static HelpTopic parse(@NotNull String id) {
    // Splits at the first '#': "a#b#c" gives path "a", anchor "b#c"; "page#" gives an empty,
    // non-null anchor.
    int i = id.indexOf('#');
    if (i != -1) {
      String path = id.substring(0, i);
      String anchor = id.substring(i + 1);

      return new HelpTopic(path, anchor);
    }
    else {
      return new HelpTopic(id, null);
    }
  }

  public String getHelpUrl() {
    // E.g. path "cpu_tab" with anchor "x" yields the prefix plus "cpu_tab.jsp#x".
    return "/docs/youmonitor/help/" + path + ".jsp" + (anchor != null ? "#" + anchor : "");
  }

  @NotNull
  public HelpTopic withAnchor(@NotNull String newAnchor) {
    return new HelpTopic(path, newAnchor);
  }
}
