/*
 * Holds a report's description text and turns it into a file name; tables and charts get fixed
 * prefixes.
 */
package com.alvero.export;

import com.alvero.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public final class ReportName {

  @NotNull
  public static final ReportName EMPTY = new ReportName("");
  @NotNull
  public final String myDescription;
  public boolean included;

  public ReportName(@NotNull String description) {
    this.myDescription = description;
  }

  @NotNull
  public static ReportName forTable(@NotNull String name) {
    // Dots in a table name become double hyphens, so a.b gives Table--a--b.
    return new ReportName("Table--" + StringUtils.replace(name, ".", "--"));
  }

  @NotNull
  public static ReportName forChart(@NotNull String name) {
    return new ReportName("Chart--" + name);
  }

  @NotNull
  public String toFileName() {
    // Arguments alternate a string and its replacement: slashes, dots, spaces and opening
    // parentheses become hyphens, while the em dash, colons and closing parentheses are dropped.
    String result = StringUtils.replacePairs(myDescription,
      "/", "-", "\\", "-", "—", "", ".", "-", ":", "", " ", "-", "(", "-", ")", "");

    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }
}
