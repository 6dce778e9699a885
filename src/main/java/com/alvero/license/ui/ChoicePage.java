/*
 * Shows the first wizard step, whose two buttons record an ACTIVATE or EVALUATE choice and then
 * fire the wizard's Next action. The inner panel holds that pending choice. validate copies it
 * into the shared WizardState, and isNextStep reads state.choice to accept only a
 * LicenseActivationStep for ACTIVATE or an EvaluationPanel for EVALUATE, so validate must pass
 * before isNextStep is asked.
 */
package com.alvero.license.ui;

import com.alvero.license.ui.WizardState.Choice;
import com.alvero.ui.ActionButton;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.FontSpec;
import com.alvero.ui.Fonts;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;
import com.alvero.util.Checks;

import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The first page lets the user pick ACTIVATE or EVALUATE. The choice decides which step can follow
 * (see isNextStep).
 */
public final class ChoicePage implements WizardStep<WizardState> {
  /**
   * Created once at field initialization, so every visit returns the same panel, which keeps the
   * last clicked choice.
   */
  @NotNull
  private final ChoicePanel panel = new ChoicePanel();
  @NotNull
  private final LicenseWizard wizard;

  public ChoicePage(@NotNull LicenseWizard wizard) {
    this.wizard = wizard;
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    return this.panel;
  }

  @Override
  public boolean handleRequest(@NotNull WizardState state) {
    // Puts the wizard's shared Next action on display for this page; both choice buttons fire that
    // same action.
    this.wizard.showAction(this.wizard.getNextAction());
    return false;
  }

  @Override
  @Nullable
  public String validate(@NotNull WizardState state, @NotNull WizardPage.Direction direction) {
    // The panel's choice is copied into the state only when one is selected. After this passes,
    // state.choice is non-null, which isNextStep depends on.
    Choice choice = this.panel.getChoice();
    // When no button has been clicked, state.choice is left as it was and the prompt text is
    // returned instead of null.
    if (choice != null) {
      state.choice = choice;
      return null;
    }
    return "Please select what you want to do";
  }

  // Only the step matching the selected choice may follow this page.
  @Override
  public boolean isNextStep(@NotNull WizardState state, @NotNull WizardStep<WizardState> previousStep) {
    Choice c = state.choice;
    // A null choice means isNextStep was reached without a passing validate; it goes to
    // Checks.throwNpe instead of falling through to the comparisons.
    if (c == null) {
      Checks.throwNpe();
    }
    // Example: after Evaluate is clicked, c is EVALUATE, so a LicenseActivationStep candidate
    // fails this test and an EvaluationPanel passes the next one.
    if (c == Choice.ACTIVATE && previousStep instanceof LicenseActivationStep) {
      return true;
    }
    if (c == Choice.EVALUATE && previousStep instanceof EvaluationPanel) {
      return true;
    }
    return false;
  }

  private final class ChoicePanel extends JPanel {
    /**
     * Null until one of the two buttons is clicked; only the button listeners write it.
     */
    @Nullable
    private Choice choice;

    public ChoicePanel() {
      super(new GridBagLayout());
      GridBagPanelBuilder builder = new GridBagPanelBuilder(1);
      GridBagPanelBuilder title = new GridBagPanelBuilder(1);
      title.add(SwingUtils.createTitle("Welcome to Nimbus Tracker")).setInsetBottom(Spacing.scale(1.0));
      PanelBuilder description = new PanelBuilder();
      title.add(description);
      description.addText("This wizard will guide you through the activation process.");
      builder.add(title.createPanel());
      GridBagPanelBuilder choices = new GridBagPanelBuilder(1);
      ActionButton activateButton = new ActionButton("Activate Nimbus Tracker");
      // The enlarged font is derived once from the activate button and reused for the evaluate
      // button, so both buttons match.
      Font activateButtonFont = Fonts.deriveFont(activateButton.getFont(), new FontSpec().withSizeIncrease(3));
      activateButton.setFont(activateButtonFont);
      activateButton.addActionListener(event -> {
        // The choice must be set before Next runs so that validate reads the new value.
        choice = Choice.ACTIVATE;
        wizard.getNextAction().actionPerformed(event);
      });
      choices.add(activateButton).setInsetTop(Spacing.scale(1.0));
      SwingUtils.addLabels(choices, 0, new String[]{"Choose this option if you have a license key."});
      ActionButton evaluateButton = new ActionButton("Evaluate Nimbus Tracker");
      evaluateButton.setFont(activateButtonFont);
      // Same pattern as the activate listener: record EVALUATE first, then fire Next with the same
      // event.
      evaluateButton.addActionListener(event -> {
        choice = Choice.EVALUATE;
        wizard.getNextAction().actionPerformed(event);
      });
      choices.add(evaluateButton).setInsetTop(Spacing.scale(2.0));
      SwingUtils.addLabels(choices, 0, new String[]{"Choose this option if you want to evaluate the software, but", "do not have a license key."});
      builder.add(choices.createPanel()).setInsetTop(Spacing.scale(1.0));
      builder.addVerticalSpacer();
      builder.addTo(this);
    }

    @Nullable
    public Choice getChoice() {
      return this.choice;
    }
  }
}
