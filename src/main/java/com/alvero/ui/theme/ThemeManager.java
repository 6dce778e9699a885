/*
 * Chooses, persists and installs the UI theme. The constructor logs the scale values, loads the
 * fonts and then applies the saved theme, or a platform default when none is saved. applyTheme
 * saves the theme, scales the primary and menu fonts by uiScale, and installs a CustomLookAndFeel
 * carrying them. It then walks every registered ConfigEditor to update each component's UI and
 * decorations. When the yk.dumpFonts setting is true, every installed font is also written to the
 * log.
 */
package com.alvero.ui.theme;

import com.alvero.settings.IntSetting;
import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Icons;
import com.alvero.ui.app.ComponentRegistry;
import com.alvero.ui.frame.ConfigEditor;
import com.alvero.ui2.FontConfig;
import com.alvero.ui2.Theme;
import com.alvero.ui.laf.plaf.ComponentDecoration;
import com.alvero.ui.laf.plaf.CustomLookAndFeel;
import com.alvero.ui.scale.UiScale;
import com.alvero.util.Environment;
import com.alvero.util.HostProcess;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.Logger2.Log;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages multiple "themes":
 * <ul>
 *   <li/>colors and fonts
 * </ul>
 */
public final class ThemeManager {
  @NotNull
  private final IntSetting themeSetting;
  @NotNull
  private final UiScale uiScale;
  @NotNull
  private final Icons lookAndFeelProvider;
  @NotNull
  private final FontConfig fontSource = new FontConfig();
  @NotNull
  private final ComponentRegistry componentRegistry;

  public ThemeManager(final @NotNull UiScale uiScale, @NotNull Icons lookAndFeelProvider, final @NotNull SettingsRegistry appSettings, @NotNull ComponentRegistry componentRegistry) {
    this.uiScale = uiScale;
    this.lookAndFeelProvider = lookAndFeelProvider;
    // The default -1 makes loadSavedTheme find no theme, unless some Theme has value -1, so a
    // fresh install falls back to defaultTheme.
    themeSetting = new IntSetting(appSettings, "theme", -1);
    this.componentRegistry = componentRegistry;

    // Runs last, after every field is set, because applying a theme reads uiScale, fontSource,
    // lookAndFeelProvider and componentRegistry.
    initialize();
  }

  public final void applyTheme(@NotNull Theme theme) {
    // The setting is written first, so the resolveTheme call inside updateComponents reads this
    // theme's value back.
    themeSetting.setValue(theme.getValue());
    Theme.setCurrent(theme);

    // Recreate fonts using the new uiScale factor
    float fontScaleRatio = (float) uiScale.getScaleRatio();

    Font defaultFont = fontSource.getFont();
    // deriveFont with a float sets a new point size: a 13-point font with ratio 1.5 becomes 19.5
    // points.
    Font scaledFont = defaultFont.deriveFont(defaultFont.getSize() * fontScaleRatio);
    Log.info("Scaled primary font=" + scaledFont);

    Font defaultMenuFont = fontSource.getDefaultFont();
    Font scaledMenuFont = defaultMenuFont.deriveFont(defaultMenuFont.getSize() * fontScaleRatio);
    Log.info("Scaled menu font=" + scaledMenuFont);

    // Install a look and feel with the scaled fonts
    CustomLookAndFeel newLookAndFeel = new CustomLookAndFeel(lookAndFeelProvider);
    newLookAndFeel.setFont(scaledFont);
    newLookAndFeel.setMenuFont(scaledMenuFont);

    // A failed install is only logged. updateComponents still runs, but returns early unless the
    // look and feel that stays installed is a CustomLookAndFeel.
    try {
      UIManager.setLookAndFeel(newLookAndFeel);
    } catch (UnsupportedLookAndFeelException ex) {
      Log.error("Cannot set LookAndFeel=" + newLookAndFeel, ex);
    }

    updateComponents();
  }

  private void initialize() {
    Log.info("JVM UI scale enabled=" + uiScale.isEnabled());
    Log.info("JVM UI scale=" + uiScale.getIntScale());
    Log.info("System UI scale=" + uiScale.getFactor());
    Log.info("Font scale=" + uiScale.getScaleRatio());

    // Must run before applyTheme, which scales the fonts read from fontSource.
    fontSource.initFonts();

    Log.info("Primary font=" + fontSource.getFont());
    Log.info("Menu font=" + fontSource.getDefaultFont());

    Theme toApply = resolveTheme();
    applyTheme(toApply);
    if (Settings.getBoolean("yk.dumpFonts", false)) {
      dumpFonts();
    }
  }

  @NotNull
  public final Theme resolveTheme() {
    Theme result = loadSavedTheme();
    Log.info("Found theme=" + result);
    if (result == null) {
      result = defaultTheme();
      Log.info("Fallback to default=" + result);
    }
    return result;
  }

  @NotNull
  private Theme defaultTheme() {
    if (Environment.getInstance().isMac()) {
      // On macOS, the global AppleInterfaceStyle preference is read with errors ignored. Missing
      // output becomes an empty string and yields BRIGHT; output containing "dark" in any case
      // yields DARK.
      HostProcess.HostProcessResult response = new HostProcess("defaults", "read", "-g", "AppleInterfaceStyle").setIgnoreErrors(true).run();
      //noinspection SpellCheckingInspection
      String output = StringUtils.nullToEmpty(response.getOutput());
      return output.toLowerCase().contains("dark") ? Theme.DARK : Theme.BRIGHT;
    } else {
      return Theme.BRIGHT;
    }
  }

  @Nullable
  private Theme loadSavedTheme() {
    int ordinal = themeSetting.getValue();
    Theme result = null;
    // Matches by getValue rather than by ordinal position; the first theme with that value wins,
    // and no match gives null.
    for (Theme theme : Theme.values()) {
      if (theme.getValue() == ordinal) {
        result = theme;
        break;
      }
    }
    return result;
  }

  @SuppressWarnings({"SSBasedInspection"})
  private void updateComponents() {
    // Defaults are pushed only for a CustomLookAndFeel.
    LookAndFeel currentLookAndFeel = UIManager.getLookAndFeel();
    if (!(currentLookAndFeel instanceof CustomLookAndFeel)) {
      return;
    }

    ((CustomLookAndFeel) currentLookAndFeel).applyDefaults(UIManager.getDefaults());

    // The theme is read back from the setting rather than passed in, and is pushed to every
    // registered editor.
    Theme revision = resolveTheme();
    for (ConfigEditor editor : componentRegistry.getEditors()) {
      editor.setTheme(revision);
      SwingUtils.forEachComponent(editor, JComponent.class, component -> {
        // Each JComponent that forEachComponent visits gets updateUI. Any decorations registered
        // for it in ComponentDecoration.registry are then refreshed in list order.
        component.updateUI();
        ArrayList<ComponentDecoration> decorations = ComponentDecoration.registry.get(component);
        if (decorations != null) {
          for (int i = 0, decorationCount = decorations.size(); i < decorationCount; i++) {
            ComponentDecoration decoration = decorations.get(i);
            decoration.refresh();
          }
        }
      });
    }
  }

  private void dumpFonts() {
    Log.info("Getting fonts...");
    StringBuilder out = new StringBuilder();
    GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
    Font[] fonts = graphicsEnvironment.getAllFonts();
    Log.info("Font count=" + fonts.length);
    for (Font font : fonts) {
      try {
        // A font is marked "<bad>" if it cannot display any of 0, 9, a, z, A or Z. A Throwable
        // from canDisplay is recorded by its message, and the font is still listed. Everything is
        // logged in one call at the end.
        if (!font.canDisplay('0') || !font.canDisplay('9') || !font.canDisplay('a') || !font.canDisplay('z') || !font.canDisplay('A') || !font.canDisplay('Z')) {
          out.append("<bad> ");
        }
      } catch (Throwable e) {
        out.append("Exception=").append(e.getMessage());
      }
      out.append(font.toString());
      out.append("\n");
    }
    Log.info(out.toString());
  }
}
