/*
 * Lists the supported IDE kinds. Each has a display name matched against the saved plugin config,
 * a short key, a printable supported-version range, and the plugin build id a saved config must
 * equal to count as current.
 */
package com.alvero.ide;

import org.jetbrains.annotations.NotNull;

public enum IdeType {
  ECLIPSE("Eclipse", "3.4", "2021-03", "eclipse", "20180410"),
  MYECLIPSE("MyEclipse", "2014", "2020.9", "myeclipse", "20180410"),
  IDEA("IntelliJ IDEA", "2016.1", "2021.1", "idea", "20180410"),
  NETBEANS("NetBeans", "8.2", "12", "netbeans", "20180410"),
  JDEVELOPER("JDeveloper", "11.1.2", "12c", "jdeveloper", "20180410"),
  RIDER("Rider", "2019.3", "2021.1", "rider", "20201015"),
  VISUAL_STUDIO("Visual Studio", "2017", "2019", "vs", "20201015"),
  ;

  @NotNull final String shortName;
  @NotNull public final String myName;
  @NotNull final String versionRange;
  @NotNull public final String buildId;

  IdeType(@NotNull String myName, @NotNull String minVersion, @NotNull String maxVersion, @NotNull String shortName, @NotNull String buildNumber) {
    this.shortName = shortName;
    this.myName = myName;
    // Joins the bounds with an en dash, so a minimum of "8.2" and a maximum of "12" give "8.2 –
    // 12".
    this.versionRange = minVersion + " \u2013 " + maxVersion;
    this.buildId = buildNumber;
  }
}
