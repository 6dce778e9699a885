/*
 * Saves PAC settings together with proxy credentials through one ProxySettingsManager, then checks
 * that a second manager over the same directory reads them back. Loading alone must install the
 * default ProxySelector, which evaluates the PAC script, and a default Authenticator that answers
 * proxy requests with the stored user and password.
 */
package com.alvero.proxy;

import com.alvero.component.DisposableRegistry;
import com.alvero.component.SaveScheduler;
import com.alvero.remote.Credentials;

import java.io.File;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProxySettingsManagerTest {
  @TempDir
  Path dir;

  @Test
  void pacSettingsAreSavedReadBackAndChooseTheProxy() throws Exception {
    File pac = dir.resolve("proxy.pac").toFile();
    Files.writeString(pac.toPath(),
      "function FindProxyForURL(url, host) {\n" +
      "  if (shExpMatch(host, \"*.internal.example\")) return \"DIRECT\";\n" +
      "  return \"PROXY 127.0.0.1:3128\";\n" +
      "}\n");

    DisposableRegistry disposables = new DisposableRegistry();
    ProxySettingsManager manager = new ProxySettingsManager(dir.toFile(), new SaveScheduler(), disposables);
    // withPac alone makes the type PAC_PROXY, as the reload checks. The password goes in as UTF-8
    // bytes and comes back as the chars of "secret".
    ProxySettings settings = manager.getSettings()
      .withPac(new PacConfig(pac.toURI().toString()))
      .withAuth(true, new Credentials("proxyuser", "secret".getBytes(StandardCharsets.UTF_8)));
    manager.applySettings(settings);
    manager.save();
    disposables.dispose();

    DisposableRegistry disposables2 = new DisposableRegistry();
    ProxySettingsManager reloaded = new ProxySettingsManager(dir.toFile(), new SaveScheduler(), disposables2);
    try {
      ProxySettings read = reloaded.getSettings();
      assertEquals(ProxyType.PAC_PROXY, read.getType());
      assertEquals(pac.toURI().toString(), read.getPac().getUrl());
      assertEquals("proxyuser", read.getPasswordParams().getUser());

      List<Proxy> outside = ProxySelector.getDefault().select(new URI("https://www.example.com/updates.xml"));
      assertEquals(1, outside.size());
      assertEquals(Proxy.Type.HTTP, outside.get(0).type());
      InetSocketAddress address = (InetSocketAddress) outside.get(0).address();
      assertEquals("127.0.0.1:3128", address.getHostString() + ":" + address.getPort());
      assertEquals(List.of(Proxy.NO_PROXY), ProxySelector.getDefault().select(new URI("http://wiki.internal.example/")));
      // localhost matches no internal.example pattern, so the script would name the proxy; the
      // selector returns a direct connection for it all the same.
      assertEquals(List.of(Proxy.NO_PROXY), ProxySelector.getDefault().select(new URI("http://localhost:8080/")));

      // The test sets no Authenticator itself, so this answer comes from the one the reloaded
      // manager installed; the host and port are those of the PAC proxy.
      PasswordAuthentication auth = Authenticator.requestPasswordAuthentication("127.0.0.1", null, 3128, "http", "proxy", "basic",
                                                                                new URL("https://www.example.com/"), Authenticator.RequestorType.PROXY);
      assertEquals("proxyuser", auth.getUserName());
      assertEquals("secret", new String(auth.getPassword()));
    } finally {
      disposables2.dispose();
    }
  }
}
