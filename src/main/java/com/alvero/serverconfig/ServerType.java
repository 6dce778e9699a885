/*
 * Lists the supported server kinds. Each has a display name, used by ServerIntegration.getName,
 * and the oldest and newest supported versions as text, which describeVersions turns into a range
 * for display.
 */
package com.alvero.serverconfig;

import org.jetbrains.annotations.NotNull;

public enum ServerType {
  /**
   * GENERIC has empty versions, so describeVersions yields "".
   */
  GENERIC				("Other Java application"           , ""   , ""),
  GERONIMO			("Geronimo"                        , "3"  , "3"),
  GLASSFISH			("GlassFish"                       , "2"  , "5.1"),
  JBOSS					("JBoss"                           , "5"  , "7.3"),
  JETTY					("Jetty"                           , "8"  , "9.4"),
  RESIN					("Resin"                           , "3.1", "4.0"),
  TOMCAT				("Tomcat"                          , "3"  , "10.0"),
  WEBLOGIC			("WebLogic"                        , "9"  , "14c"),
  WEBSPHERE			("WebSphere"                       , "7"  , "9"),
  WEBSPHERE_LIBERTY ("WebSphere Liberty"               , "8.5", "20.0"),
  WILDFLY				("WildFly"                         , "8"  , "20"),

  ;

  @NotNull final public String myName;
  @NotNull private final String minVersion;
  @NotNull private final String maxVersion;

  ServerType(@NotNull String myName, @NotNull String minVersion, @NotNull String maxVersion) {
    this.myName = myName;
    this.minVersion = minVersion;
    this.maxVersion = maxVersion;
  }

  @NotNull 
  public String describeVersions(boolean useEnDash) {
    // Equal bounds collapse to one value, so GERONIMO gives "3"; otherwise RESIN gives "3.1 -
    // 4.0", with an en dash instead when requested.
    if (minVersion.equals(maxVersion)) {
      return minVersion;
    }
    else {
      return minVersion + (useEnDash ? " \u2013 " : " - ") + maxVersion;
    }
  }
}
