/*
 * Parsed form of a license key entry that may name a license server. parse splits the text at its
 * first colon into a name and an optional server address, resolves the address into a ServerInfo
 * and keeps the whole text as the key. Resolution errors are dropped, so an unusable address
 * leaves serverUrl null and makes isValid return false. serialize writes the key back with the
 * #key= prefix.
 */
package com.alvero.license;

import com.alvero.util.Pair;
import com.alvero.util.StringUtils;
import com.alvero.util.ServerInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ServerKey {
   @NotNull
   public static final String WILDCARD = "*";
   @NotNull
   public static final String KEY_PREFIX = "#key=";
   @NotNull
   private final String key;
   @NotNull
   private final String name;
   @Nullable
   private final String serverAddress;
   @Nullable
   private final ServerInfo serverUrl;

   /**
    * The key doubles as its own name, with no server, e.g. new ServerKey("abc") has the name abc.
    */
   public ServerKey(@NotNull String key) {
      this(key, key, null, null);
      if (key == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      }
   }

   public ServerKey(@NotNull String key, @NotNull String name, @Nullable String serverAddress, @Nullable ServerInfo serverUrl) {
      if (key == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else if (name == null) {
         throw new IllegalArgumentException("Parameter 2 must not be null");
      } else {
         this.key = key;
         this.name = name;
         this.serverAddress = serverAddress;
         this.serverUrl = serverUrl;
      }
   }

   @NotNull
   public final String getKey() {
      String value = this.key;
      if (value == null) {
         throw new IllegalStateException("Method must not return null");
      } else {
         return value;
      }
   }

   @NotNull
   public final String getName() {
      String value = this.name;
      if (value == null) {
         throw new IllegalStateException("Method must not return null");
      } else {
         return value;
      }
   }

   @Nullable
   public final String getServerAddress() {
      return this.serverAddress;
   }

   @Nullable
   public final ServerInfo getServerUrl() {
      return this.serverUrl;
   }

   /**
    * A key is invalid when its name is empty, or when an address was given but could not be
    * resolved.
    */
   public final boolean isValid() {
      boolean hasNoName = this.name.isEmpty();
      if (hasNoName) {
         return false;
      }

      boolean hasAddressAndNoServerInfo = this.serverAddress != null && this.serverUrl == null;
      if (hasAddressAndNoServerInfo) {
         return false;
      }

      return true;
   }

   @NotNull
   public static ServerKey parse(@NotNull String key) {
      if (key == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else {
         Pair<String, String> pair = splitNameAndAddress(key);
         String name = pair.getKey();
         String serverAddress = pair.getValue();
         // Only the ServerInfo is kept; the error text in the second slot is ignored here.
         Pair<ServerInfo, String> serverInfoAndError = resolveServer(serverAddress);
         ServerInfo serverInfo = serverInfoAndError.getFirst();
         return new ServerKey(key, name, serverAddress, serverInfo);
      }
   }

   @NotNull
   public final String serialize() {
      // For example, key abc:host serializes to #key=abc:host, matching KEY_PREFIX.
      String value = '#' + "key=" + this.key;
      if (value == null) {
         throw new IllegalStateException("Method must not return null");
      } else {
         return value;
      }
   }

   @NotNull
   private static Pair<String, String> splitNameAndAddress(@NotNull String key) {
      if (key == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else {
         // Only the first colon splits, so n:host:8080 gives name n and address host:8080; with no
         // colon the address is null.
         int colonIndex = key.indexOf(':');
         return colonIndex != -1 ? new Pair(key.substring(0, colonIndex), key.substring(colonIndex + 1)) : new Pair(key, null);
      }
   }

   @NotNull
   public static Pair<ServerInfo, String> resolveServer(@Nullable String address) {
      if (StringUtils.isEmpty(address)) {
         return new Pair(null, null);
      }

      if (!address.startsWith("http://") && !address.startsWith("https://")) {
         address = "http://" + address;
      }

      ServerInfo info = ServerInfo.parse(address);
      if (info == null) {
         return new Pair(null, "Malformed URL: " + address);
      }

      String query = info.getQuery();
      if (!query.isEmpty()) {
         return new Pair(null, "License server URL cannot contain query parameters: " + address);
      }

      // The range check reads the port before any default is applied, so a missing port (0 or
      // negative) passes, and callers see the default that was set on info.
      int port = info.getPort();
      if (port <= 0) {
         // fall back to the default license server port
         info.setPort(10112);
      }

      if (port > 65535) {
         return new Pair(null, "Port is out of range: " + port);
      }

      return new Pair(info, null);
   }
}
