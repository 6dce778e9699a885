package com.alvero.product;

import org.jetbrains.annotations.NotNull;

/**
 * Identity of this product towards the web site: its id names the update description
 * (updates_&lt;id&gt;_&lt;major&gt;_&lt;minor&gt;.xml) and goes with the update check.
 */
public final class ProductInfo {
  @NotNull
  private static final String PRODUCT_ID = "youmonitor";

  @NotNull
  public static String getProductId() {
    return PRODUCT_ID;
  }

  @NotNull
  public String getId() {
    return PRODUCT_ID;
  }
}
