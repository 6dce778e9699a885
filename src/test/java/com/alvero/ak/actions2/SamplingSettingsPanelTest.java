/*
 * Checks, for each of four modes in turn, that binding a radio button to a mode key makes
 * selecting that radio show the mode's card.
 */
package com.alvero.ak.actions2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvero.app.Notifier;
import com.alvero.ui.Icons;
import com.alvero.ui.SwingDriver;
import com.alvero.ui.icons.IconLoader;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

/**
 * The CPU profiling popup's mode pane: selecting a mode's radio shows that mode's card.
 */
class SamplingSettingsPanelTest {
  @Test
  void eachModeRadioShowsItsOwnCard() throws Exception {
    // The panel is built and used on the event dispatch thread.
    SwingDriver.onEdt(() -> {
      SamplingSettingsPanel panel = new SamplingSettingsPanel(new Icons(new IconLoader(new Notifier())));
      // With one shared group, selecting each new radio deselects the one before it.
      ButtonGroup group = new ButtonGroup();
      for (String mode : new String[] {SamplingSettingsPanel.MODE_TRACING, SamplingSettingsPanel.MODE_CALL_COUNTING,
          SamplingSettingsPanel.MODE_ASYNC_CPU, SamplingSettingsPanel.MODE_ASYNC_PERIODIC}) {
        JRadioButton radio = new JRadioButton(mode);
        group.add(radio);
        panel.bindRadioButton(radio, mode);
        radio.setSelected(true);
        assertEquals(mode, panel.getShownKey());
      }
    });
  }
}
