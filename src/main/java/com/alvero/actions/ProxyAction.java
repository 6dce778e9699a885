/*
 * Menu action that opens the proxy configuration dialog; ProxyConfigPanel is given the settings
 * manager passed to the constructor, so the dialog edits the proxy settings that manager holds.
 */
package com.alvero.actions;

import com.alvero.proxy.ProxyConfigPanel;
import com.alvero.proxy.ProxySettingsManager;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public final class ProxyAction extends ToolbarAction {
  @NotNull private final ProxySettingsManager proxySettings;

  public ProxyAction(@NotNull ProxySettingsManager proxySettings) {
    this.proxySettings = proxySettings;
    setText2("Proxy...");
    setDescription("Configure proxy settings");
  }

  @Override
  public void perform(@NotNull DataContext context) {
    new ProxyConfigPanel(proxySettings).configureTitle();
  }
}
