/*
 * Searches strings, char arrays and byte arrays in a heap snapshot for a text pattern and opens
 * the matches in a new tab. The search options come from the session's UI state store, which is
 * passed to FindStringsDialog. After confirmation, a ProgressTask runs a StringMatchFilter over
 * the selection or over all objects and optionally trims the result to a count limit. The result
 * is handed back through a Holder. createMatcher builds the regular expression from the settings,
 * and keepFirst applies the limit.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.i.b.query.StringMatchFilter;
import com.alvero.settings.SettingsStore;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.MemoryProfilingPanel;
import com.alvero.ui.ProgressTask;
import com.alvero.ui.TabbedPane;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ui.dialogs.FindStringsDialog;
import com.alvero.util.Assertions;
import com.alvero.util.Holder;
import com.alvero.util.MessageDialogs;
import com.alvero.util.PatternUtil;
import com.alvero.snapshot2.BitMarkerIterator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public final class FindStringsByPatternAction extends ToolbarAction
  {
  /**
   * This constant is passed as the last StringMatchFilter argument for every search.
   */
  public static final boolean DEBUG_MODE = false;

  @NotNull private final SessionComponent session;

  public FindStringsByPatternAction(@NotNull SessionComponent session)
    {
    this.session = session;

    setText2("Strings by Pattern...{S}");
    setDescription("Find strings, char arrays or byte arrays that match given text pattern");
    setAcceleratorText("control F");
    }

  public void perform(@NotNull DataContext context) {
    TabbedPane tabbedPane = context.requireValue(DataKeys.TabbedKey);
    HeapSnapshot heap = DataAccessors.requireSnapshot(context);

    SnapshotDatabase database = heap.getDatabase();
    if (database.isPhd()) {
      MessageDialogs.showInfo("Search in strings is impossible: string values are unavailable in a Portable Heap Dump");
      return;
    }

    ObjectNode selectionOfObjects = DataAccessors.findObjectsOf(heap, context);

    FindStringsDialog dialog = new FindStringsDialog(selectionOfObjects != null, session.getUiState());
    // The dialog is disposed right after it closes, whatever the answer; its restriction choice is
    // still read later, inside the task.
    boolean ok = dialog.showDialog("Find Strings by Pattern").isConfirmed();
    dialog.dispose();
    if (!ok)
      return;

    Holder<ObjectNode> result = new Holder<ObjectNode>();
    // The task's exit code is checked here, and any nonzero code ends the action without a tab.
    if (new ProgressTask("Looking for Strings...", 1, monitor -> {
      ObjectNode objects;
      if (dialog.isRestrictToSelection()) {
        if (selectionOfObjects == null)
          Assertions.fail();
        objects = selectionOfObjects;
      }
      else
        objects = heap.getObjectsSet();
      // The total for progress reports is taken once, before scanning starts.
      int objectsCount = objects.getCount();

      SettingsStore uiState = session.getUiState();

      StringMatchFilter request = new StringMatchFilter(objects, createMatcher(uiState), true, true, "ISO-8859-1", DEBUG_MODE){
        protected void reportProgress(int scannedObjects)
          {
          monitor.setProgress(scannedObjects, objectsCount);
          }
        };
      ObjectNode found = request.evaluate(heap);
      // The limit applies after the full scan, so it trims the result rather than stopping early:
      // 250 matches with a limit of 100 keep the first 100 in iteration order.
      if (uiState.limitEnabled.getValue()) keepFirst(found, uiState.limit.getValue());
      result.set(found);
      })
      .getExitCode() != 0)
      return;

    ObjectNode objects = result.get();
    if (objects.isEmpty())
      {
      MessageDialogs.showInfo("No strings found");
      return;
      }

    FocusStateStack.saveStateOf(context);
    // The tab description reads the pattern again from the UI state, after the search has
    // finished.
    SettingsStore uiState = session.getUiState();
     tabbedPane.addTab(
             "Strings by pattern",
             new MemoryProfilingPanel(
                     session, heap.getDatabase(), objects,
                     "Pattern '" + uiState.pattern.getValue() + "'",
                     MemoryProfilingPanel.InitialSelection.SELECT_REF_EXPLORER
             )
     );
    }

  /**
   * The text as typed, or as a regular expression; whole words are bounded by word breaks.
   */
  @NotNull
  static Matcher createMatcher(@NotNull SettingsStore uiState) {
    String text = uiState.pattern.getValue();
    // In literal mode, Pattern.quote makes every character match itself, so "a.b" does not match
    // "axb".
    String regex = uiState.regex.getValue() ? text : Pattern.quote(text);
    // The non-capturing group keeps alternation inside the word bounds, so "cat|dog" becomes
    // \b(?:cat|dog)\b and not \bcat|dog\b.
    if (uiState.wholeWords.getValue()) regex = "\\b(?:" + regex + ")\\b";
    // The second argument is true exactly when matchCase is off.
    return PatternUtil.compile(regex, !uiState.matchCase.getValue(), false);
  }

  /**
   * Unmarks all objects after the first limit ones.
   */
  static void keepFirst(@NotNull ObjectNode objects, int limit) {
    BitMarkerIterator it = objects.iterator();
    int n = 0;
    while (it.advance()) {
      // Counting before the comparison keeps exactly limit objects: with a limit of 2, the third
      // and later objects are unmarked, and a limit of 0 or less unmarks every object.
      if (++n > limit) objects.unmark(it.getMyValue());
    }
  }

  public void prepare(@NotNull DataContext context)
    {
    HeapSnapshot heapView = DataAccessors.findSnapshot(context);
    // Enablement checks only that a snapshot exists; the Portable Heap Dump case is rejected
    // later, in perform.
    setEnabled(heapView != null);
    }
  }
