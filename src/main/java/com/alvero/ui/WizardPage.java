package com.alvero.ui;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;

import java.awt.BorderLayout;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog that leads through steps sharing one state: Next checks the shown step and goes on to
 * the first later step that it leads to and that accepts it; Back returns along the way taken.
 */
public abstract class WizardPage<T> extends PageDialog {
  public enum Direction {
    FORWARD, BACKWARD
  }

  public final @NotNull T state;
  protected @Nullable WizardStep<T> startPage;
  private final @NotNull ArrayList<WizardStep<T>> steps = new ArrayList<>();
  private final @NotNull ArrayDeque<WizardStep<T>> history = new ArrayDeque<>();
  private final @NotNull AbstractTabPane cards = new AbstractTabPane();
  private @Nullable WizardStep<T> current;
  private @NotNull AbstractTabPane.CardSelection initialCard = AbstractTabPane.CardSelection.FIRST_CARD;
  private final @NotNull ToolbarAction backAction = new StepAction("< Back") {
    @Override
    public void perform(@NotNull DataContext context) {
      goBack();
    }
  };
  private final @NotNull ToolbarAction nextAction = new StepAction("Next >") {
    @Override
    public void perform(@NotNull DataContext context) {
      goNext();
    }
  };
  private final @NotNull ToolbarAction closeAction = new StepAction("Finish") {
    @Override
    public void perform(@NotNull DataContext context) {
      WizardStep<T> step = current;
      String error = step == null ? null : step.validate(state, Direction.FORWARD);
      // a last step of the AbstractLabelFilter kind does its work on Finish
      try {
        if (error == null && step instanceof AbstractLabelFilter) error = ((AbstractLabelFilter<T>)step).describe(state);
      } catch (ProfilerException e) {
        error = e.getMessage();
      }
      if (error != null) showError(error);
      else close(OK);
    }
  };

  protected WizardPage(@NotNull T state) {
    this.state = state;
    add(cards, BorderLayout.CENTER);
    setActions(backAction, nextAction, closeAction, getCancelAction());
    setDefaultAction(nextAction);
  }

  public final void setSteps(@NotNull List<? extends WizardStep<T>> steps) {
    this.steps.clear();
    this.steps.addAll(steps);
    for (WizardStep<T> step : steps) cards.addCard(step, step.getComponent());
    if (startPage == null && !steps.isEmpty()) startPage = steps.get(0);
  }

  public final void setStartPage(@Nullable WizardStep<T> step) {
    if (step != null) startPage = step;
  }

  /**
   * With CURRENT_CARD the dialog opens on the step shown before it opened, else on the start page.
   */
  public final void setInitialCard(@NotNull AbstractTabPane.CardSelection selection) {
    initialCard = selection;
  }

  /**
   * A component shown left of the steps, such as a picture.
   */
  public final void setCorner(@NotNull JComponent corner) {
    add(corner, BorderLayout.WEST);
  }

  public final @NotNull ToolbarAction getBackAction() {
    return backAction;
  }

  public final @NotNull ToolbarAction getNextAction() {
    return nextAction;
  }

  public final @NotNull ToolbarAction getCloseAction() {
    return closeAction;
  }

  public final @Nullable WizardStep<T> getCurrentStep() {
    return current;
  }

  /**
   * The wizard's title, as its own dialogs show it.
   */
  protected @NotNull String getTitle() {
    return "";
  }

  /**
   * Shows the step (the transition is shown as an immediate switch) and lets it load the state.
   */
  public void showPage(@NotNull WizardStep<T> step, @NotNull AbstractTabPane.Transition transition) {
    WizardStep<T> previous = current;
    if (previous != null && previous != step) history.push(previous);
    current = step;
    cards.showCard(step);
    updateActions();
    // a step with nothing to ask passes the wizard on at once
    if (step.handleRequest(state)) goNext();
  }

  /**
   * Shows the given navigation action alone: the other ones of Back, Next and Finish are hidden.
   */
  public final void showAction(@NotNull ToolbarAction action) {
    for (ToolbarAction a : new ToolbarAction[]{backAction, nextAction, closeAction}) getButton(a).setVisible(a == action);
  }

  @Override
  public @NotNull PageDialog showDialog(@NotNull String title) {
    if (current == null || initialCard == AbstractTabPane.CardSelection.FIRST_CARD) {
      WizardStep<T> start = startPage;
      if (start != null && start != current) {
        history.clear();
        current = null;
        showPage(start, AbstractTabPane.Transition.INSTANTLY);
      }
    }
    return super.showDialog(title);
  }

  private void goNext() {
    WizardStep<T> step = current;
    if (step == null) return;
    String error = step.validate(state, Direction.FORWARD);
    if (error != null) {
      showError(error);
      return;
    }
    WizardStep<T> next = findNext(step);
    if (next != null) showPage(next, AbstractTabPane.Transition.SLIDE_TO_LEFT);
  }

  private void goBack() {
    WizardStep<T> step = current;
    if (step == null || history.isEmpty()) return;
    String error = step.validate(state, Direction.BACKWARD);
    if (error != null) {
      showError(error);
      return;
    }
    WizardStep<T> previous = history.pop();
    current = previous;
    cards.showCard(previous);
    updateActions();
    // going back, a step with nothing to ask is passed too
    if (previous.handleRequest(state) && !history.isEmpty()) goBack();
  }

  /**
   * A step the user cancelled returns "CANCELED_BY_USER": the wizard stays on it without a message.
   */
  private static void showError(@NotNull String error) {
    if (!"CANCELED_BY_USER".equals(error)) MessageDialogs.showError(error);
  }

  private @Nullable WizardStep<T> findNext(@NotNull WizardStep<T> step) {
    int index = steps.indexOf(step);
    for (int i = index + 1; i < steps.size(); i++) {
      WizardStep<T> candidate = steps.get(i);
      if (step.isNextStep(state, candidate) && candidate.isVisibleFor(state, step)) return candidate;
    }
    return null;
  }

  private void updateActions() {
    WizardStep<T> step = current;
    boolean hasNext = step != null && findNextQuietly(step);
    // each step starts from the whole row; its handleRequest may narrow it
    setActions(backAction, nextAction, closeAction, getCancelAction());
    getButton(backAction).setVisible(true);
    getButton(nextAction).setVisible(true);
    getButton(closeAction).setVisible(true);
    backAction.setEnabled(!history.isEmpty());
    nextAction.setEnabled(hasNext);
    closeAction.setEnabled(!hasNext);
  }

  /**
   * Whether a later step may follow; steps that depend on input not yet given count as possible.
   */
  private boolean findNextQuietly(@NotNull WizardStep<T> step) {
    int index = steps.indexOf(step);
    for (int i = index + 1; i < steps.size(); i++) {
      try {
        if (step.isNextStep(state, steps.get(i))) return true;
      } catch (RuntimeException | AssertionError e) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs when the dialog closes, with its exit code.
   */
  public void onClose(int exitCode) {
  }

  @Override
  public void close() {
    onClose(getExitCode());
    super.close();
  }

  private abstract static class StepAction extends ToolbarAction {
    StepAction(@NotNull String text) {
      setText2(text);
    }
  }
}
