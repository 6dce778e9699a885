/*
 * Toolbar action that shows an about dialog: perform delegates to showAboutDialog, which fills a
 * license info panel with the application icon and name row, build details and a web site link,
 * then places that panel into a page dialog with default buttons.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ui.Icons;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.PageDialog;
import com.alvero.ak.context.DataContext;
import com.alvero.license.LicenseInfoPanel;

import org.jetbrains.annotations.NotNull;

public final class AboutAction2 extends ToolbarAction {
   @NotNull private final Icons icons;

   public AboutAction2(@NotNull Icons icons) {
      this.icons = icons;
      setText2("About AlveRo YouMonitor{A}");
   }

   @Override
   public void perform(@NotNull DataContext context) {
      showAboutDialog();
   }

   public void showAboutDialog() {
      LicenseInfoPanel panel = new LicenseInfoPanel();
      GridBagPanelBuilder builder = new GridBagPanelBuilder(1);
      panel.addIconRow(icons.appIcon, "AlveRo YouMonitor");
      panel.addBuildInfo();
      panel.addWebSiteLink();
      builder.add(panel.createPanel());
      PageDialog dialog = new PageDialog();
      dialog.setDefaultButtons();
      dialog.add(panel.createPanel());
      // The dialog title comes from requireName, so it follows the text set for this action.
      dialog.showDialog(requireName());
   }
}
