package com.alvero.util;

import org.jetbrains.annotations.NotNull;

/**
 * How the application introduces itself to the web services it calls.
 */
public final class LicenseSupport {
  /**
   * Builds the User-Agent value "product/version (OS version; arch)".
   */
  public static final class UserAgentBuilder {
    @NotNull private String product = "";
    @NotNull private String version = "";

    @NotNull
    public UserAgentBuilder setProduct(@NotNull String product) {
      this.product = product;
      return this;
    }

    @NotNull
    public UserAgentBuilder setVersion(@NotNull String version) {
      this.version = version;
      return this;
    }

    @NotNull
    public UserAgent build() {
      return new UserAgent(product + "/" + version + " (" + Settings.OS_NAME.getValue("") + " " + Settings.OS_VERSION.getValue("") + "; " + Settings.OS_ARCH.getValue("") + ")");
    }
  }

  public static final class UserAgent {
    @NotNull private final String value;

    private UserAgent(@NotNull String value) {
      this.value = value;
    }

    @NotNull
    public String toHeaderValue() {
      return value;
    }
  }
}
