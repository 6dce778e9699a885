/*
 * Builds the license details panel. Rows pair a secondary-coloured monospaced label with its value
 * and are added to a GridBagPanelBuilder, which createPanel places into a JPanel. populate adds
 * the licensee, the license type and an expiry row, then build information and a web-site link.
 * addIconRow sets gap to the icon width plus one spacing unit. Every later label, value and button
 * uses gap as its left inset, so it lines up with the icon row's text; rows added before
 * addIconRow get no indent.
 */
package com.alvero.license;

import com.alvero.AppConfig;
import com.alvero.ui.Fonts;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.ActionButton;
import com.alvero.ui.TextStyles;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.SiteUrls;
import com.alvero.ui.FileOpener;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Pair;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.Assertions;
import com.alvero.util.TimeCodec;

import java.awt.GridBagLayout;
import java.time.Instant;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public final class LicenseInfoPanel {
  @NotNull
  private final GridBagPanelBuilder grid = new GridBagPanelBuilder(1);
  private int gap;

  public JComponent createPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    grid.addTo(panel);
    return panel;
  }

  public final JLabel createLabel(@NotNull String labelText) {
    // The first cell gets no top inset, so the panel does not start with blank space; each later
    // label is separated by one scaled spacing unit.
    int topGap = grid.getCellCount() > 0 ? Spacing.scale(1.0) : 0;
    JLabel label = new JLabel(labelText);
    label.setFont(Fonts.getDefaultMonoFont());
    label.setForeground(TextStyles.SECONDARY.getColor());
    grid.add(label).setInsetTop(topGap).setInsetLeft(gap);
    return label;
  }

  @NotNull
  public Pair<JLabel, JLabel> createRow(@NotNull String name, @NotNull String value) {
    JLabel nameLabel = createLabel(name);
    JLabel valueLabel = new JLabel(value);
    grid.add(valueLabel).setInsetLeft(gap);
    return new Pair<>(nameLabel, valueLabel);
  }

  public final void addIconRow(@NotNull Icon icon, @NotNull String value) {
    JLabel textLabel = SwingUtils.createPlainLabel(value);
    textLabel.setIconTextGap(Spacing.scale(1.0));
    textLabel.setIcon(icon);
    grid.add(textLabel);
    gap = icon.getIconWidth() + Spacing.scale(1.0);
  }

  public final void populate(@NotNull License2 license) {
    createRow("Licensed to", license.customerName);
    String licenseType = license.isFloating() ? "Floating" : "Seat";
    createRow("License type", licenseType);
    Instant expires = license.supportEnd;
    TimeCodec.Formatter format = TimeCodec.DISPLAY;
    // A license with a support end date shows that date as the evaluation expiry. Otherwise the
    // expiration is shown with the number of days left, or in the error colour once it has passed.
    if (license.hasSupportEnd()) {
      if (expires == null) {
        Assertions.fail();
      }
      createRow("Evaluation expires on", format.format(expires));
    } else {
      Instant expires1 = license.getExpiration();
      String expiresText = format.format(expires1);
      // Perpetual licenses call the term Support; all others call it Subscription.
      String expiredName = license.getLicenseType().isPerpetual() ? "Support" : "Subscription";
      Instant now = Instant.now();
      if (expires1.isAfter(now)) {
        int days = TimeCodec.toDaysLeft(expires1.toEpochMilli() - now.toEpochMilli());
        createRow(expiredName + " expires on", expiresText + ". " + StringUtils.pluralize(days, "day") + " left.");
      } else {
        Pair<JLabel, JLabel> rows = createRow("Support expired on", expiresText);
        rows.getFirst().setForeground(Theme.ERROR_COLOR);
        rows.getSecond().setForeground(Theme.ERROR_COLOR);
      }
    }
    addBuildInfo();
    addWebSiteLink();
  }

  public void addBuildInfo() {
    String builtOn;
    try {
      // The build time is a fixed string parsed with the yyyyMMddkkmm pattern; any parse failure
      // shows the running-from-source text instead.
      Instant buildDate = TimeCodec.forPattern("yyyyMMddkkmm").parse("202106281002");
      builtOn = TimeCodec.DISPLAY.format(buildDate);
    } catch (Exception ignore) {
      builtOn = "<running from source>";
    }
    createRow("Built on", builtOn);
    createRow("OS", Settings.OS.describe());
    createRow("Runtime", AppConfig.JAVA_HOME_DIR + ' ' + Settings.JAVA_VERSION.getValue(""));
  }

  /**
   * The button shows the product URL and opens it with FileOpener when clicked, and it is indented
   * by gap like the value labels.
   */
  public final void addWebSiteLink() {
    String url = SiteUrls.buildSiteUrl("/observer/");
    createLabel("Product web site");
    ActionButton button = new ActionButton(url);
    button.addActionListener(e -> FileOpener.open(url));
    grid.add(button).setInsetLeft(gap);
  }
}
