package com.alvero.heap.stats;

import org.jetbrains.annotations.NotNull;

/**
 * The web applications found in a snapshot, and which one each object belongs to.
 */
final class WebAppIndex {
  @NotNull
  private final WebApp[] webApps;

  WebAppIndex(@NotNull WebApp[] webApps) {
    this.webApps = webApps;
  }

  boolean hasWebApps() {
    return webApps.length > 0;
  }

  /**
   * The first web application whose objects hold the object, or NO_WEB_APP.
   */
  @NotNull
  WebApp getWebApp(int objectId) {
    for (WebApp webApp : webApps) {
      if (webApp.objects != null && webApp.objects.isSetSafe(objectId)) {
        return webApp;
      }
    }
    return WebApp.NO_WEB_APP;
  }
}
