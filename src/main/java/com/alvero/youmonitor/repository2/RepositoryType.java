/*
 * The four kinds of repository the wizard offers, each with a tile caption (a newline marks the
 * caption's line break) and the icon path given to the icon loader.
 */
package com.alvero.youmonitor.repository2;

import org.jetbrains.annotations.NotNull;

enum RepositoryType {

  BAMBOO("Bamboo\nserver", "/icons/youmonitor/bamboo_big.png"),
  JENKINS("Jenkins\nserver", "/icons/youmonitor/jenkins_big.png"),
  LOCAL_REPOSITORY("Local\ndirectory", "/icons/youmonitor/local_repository_big.png"),
  TEAMCITY("TeamCity\nserver", "/icons/youmonitor/teamcity_big.png"),

  ;

  /**
   * Split on "\n" by RepositoryTypePage, one label per part.
   */
  @NotNull
  final String myName;

  @NotNull
  final String iconPath;

  RepositoryType(@NotNull String name, @NotNull String iconPath) {

    if (name == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (iconPath == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    this.myName = name;
    this.iconPath = iconPath;

  }

}
