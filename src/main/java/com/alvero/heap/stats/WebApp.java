/*
 * Groups heap objects by web application, with a name, a URL and an order that serves as its node
 * index. NO_WEB_APP has no object set, so it counts as unowned and is shown as "None". Natural
 * ordering compares names ignoring case, and compareTo casts its argument to WebApp.
 */
package com.alvero.heap.stats;

import com.alvero.ak.dominator.RetainedNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WebApp implements RetainedNode, Comparable {
  public static final WebApp[] EMPTY_ARRAY = new WebApp[0];

  public static final WebApp NO_WEB_APP = new WebApp(null, "<Objects which do not belong to particular web application>", "", 0);
  final int order;

  @Nullable public final ObjectNode objects;

  @NotNull public final String myName;
  @NotNull public final String myUrl;

  WebApp(@Nullable ObjectNode objects, @NotNull String name, @NotNull String url, int order) {
    this.objects = objects;
    myName = name;
    myUrl = url;
    this.order = order;
  }

  public final int compareByName(@NotNull WebApp o) {
    return myName.compareToIgnoreCase(o.myName);
  }

  public boolean isUnowned() {
    return objects == null;
  }

  public String getDisplayName() {
    // Name "shop" with URL "/shop" gives "shop (/shop)", and with an empty URL gives "shop".
    return isUnowned() ? "None" : myName + (myUrl.isEmpty() ? "" : " (" + myUrl + ")");
  }

  @Override
  public int index(@NotNull HeapSnapshot h) {
    return order;
  }

  @Override
  public boolean isExcluded() {
    return false;
  }

  @Override
  public int compareTo(@NotNull Object o) {
    return compareByName((WebApp) o);
  }
}
