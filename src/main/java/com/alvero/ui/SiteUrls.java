package com.alvero.ui;

import com.alvero.util.Assertions;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.ServerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers to build URLs for our website; the site root can be overridden with the "yk.site" setting
 */
public final class SiteUrls {
  @NotNull
  public static String buildSiteUrl(@NotNull String path) {
    // An empty path yields the bare site root; any other path must start with "/" so it joins the
    // root directly.
    if (!path.startsWith("/") && !path.isEmpty()) {
      Assertions.fail(); // path must be absolute or empty (site root)
    }
    // Example: "/docs/" becomes the root followed by "/docs/"; an empty yk.site falls back to the
    // built-in root.
    return StringUtils.withDefault(getSiteRoot(), "https://www.acme.example") + path;
  }

  @NotNull
  public static ServerInfo resolveSiteLink(@NotNull String path) {
    ServerInfo server = ServerInfo.parse(buildSiteUrl(path));
    if (server == null) Assertions.fail();
    return server;
  }

  public static boolean isSiteUnset() {
    // getSiteRoot passes an empty default, so an absent setting also counts as unset.
    return getSiteRoot().isEmpty();
  }

  @NotNull
  private static String getSiteRoot() {
    return Settings.getString("yk.site", "");
  }
}
