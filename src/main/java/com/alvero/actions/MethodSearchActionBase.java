/*
 * Lets the user pick a method from a lookup dialog and opens the merged callees of the chosen
 * method. perform builds a MethodSearch for the tab's database and display mode, which collects
 * the distinct methods marked by the filter manager. showDialog configures a lookup dialog with a
 * renderer and a matcher, seeded with the current leaf method. The matcher filters those methods
 * by full-name match against the dialog's regex and sorts the results case-insensitively, and the
 * ok handler passes the picked entry to MergedCalleesActionBase.openCalleesTab. Subclasses supply
 * only prepare.
 */
package com.alvero.actions;

import com.alvero.ui.FilterManager;
import com.alvero.ui.Icons;
import com.alvero.ui.SampleKind;
import com.alvero.ui.SettingsController;
import com.alvero.ui.SettingsModel;
import com.alvero.ui.Spacing;
import com.alvero.ui.TabbedPane;
import com.alvero.ui.TextStyles;
import com.alvero.ui.ValueRenderer;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.classlookup.EntryFilter;
import com.alvero.classlookup.EntrySource;
import com.alvero.classlookup.LookupDialog;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.SnapshotDatabase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.regex.Matcher;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds a method by name and opens its merged callees.
 */
public abstract class MethodSearchActionBase extends ToolbarAction {
  /**
   * Used by the renderer to draw the filter-state icon for each method.
   */
  @NotNull private final Icons icons;
  @NotNull private final SettingsController settingsController;
  /**
   * Both selects the candidate methods and tells the renderer whether a method passes the include
   * rules.
   */
  @NotNull private final FilterManager filterManager;

  public MethodSearchActionBase(@NotNull Icons icons, @NotNull SettingsController settingsController, @NotNull FilterManager filterManager) {
    this.icons = icons;
    this.settingsController = settingsController;
    this.filterManager = filterManager;
  }

  /**
   * Re-declared abstract so that each subclass must define its own enabling rule.
   */
  @Override
  public abstract void prepare(@NotNull DataContext dataContext);

  @Override
  public final void perform(@NotNull DataContext dataContext) {
    SettingsModel settings = settingsController.getModel();
    // May be null; the dialog then gets a null hint and its matcher accepts no entry.
    MethodInfo leafMethod = DataAccessors.findLeafValue(dataContext);
    TabbedPane tabbedPane = dataContext.requireValue(DataKeys.TabbedKey);
    SnapshotDatabase db = tabbedPane.getDatabase();
    // Allocated-objects mode is searched and opened as garbage, the same mapping openCalleesTab
    // applies.
    SampleKind sampleKind = MergedCalleesActionBase.toDisplayMode(DataAccessors.getMode(dataContext));
    MethodSearch methodSearch = new MethodSearch(db, sampleKind);
    // The handler ignores the dialog and opens the tab in the same pane with the same mode that
    // was used for the search.
    methodSearch.showDialog(settings, leafMethod, (dialog, entry) -> MergedCalleesActionBase.openCalleesTab(tabbedPane, entry.method, sampleKind));
  }

  /**
   * Inner class, so its renderer and matcher can reach the outer icons and filter manager.
   */
  public final class MethodSearch {
    @NotNull private final MethodInfo[] methods;

    public MethodSearch(@NotNull SnapshotDatabase db, @NotNull SampleKind sampleKind) {
      // The set keeps each method once; the array's order is irrelevant, because findEntries sorts
      // every result list.
      HashSet<MethodInfo> methodSet = new HashSet<>();
      // Marks are computed once in the constructor, so candidates stay fixed for the life of this
      // search.
      BitMarkerIterator bitMarks = filterManager.computeMarks(db, sampleKind, null);
      while (bitMarks.advance()) {
        MethodInfo methodInfo = db.getMethodChecked(bitMarks.getMyValue());
        methodSet.add(methodInfo);
      }
      methods = methodSet.toArray(MethodInfo.EMPTY);
    }

    public final void showDialog(@NotNull SettingsModel settings, @Nullable MethodInfo leafMethod, @NotNull EntrySource<MethodEntry> okHandler) {
      LookupDialog<MethodEntry> dialog = new LookupDialog<>(settings, okHandler);
      String initialText = leafMethod != null ? leafMethod.getName() : null;
      dialog.setHint(initialText);
      dialog.setTitle("Method by Name");
      dialog.setPrompt("Enter method name:");
      dialog.setRenderer(new MethodSearchRenderer());
      dialog.setMatcher(new MethodMatcher(leafMethod));
    }

    /**
     * equals compares the wrapped method by identity, and hashCode delegates to it, so equal
     * entries always hash alike.
     */
    public final class MethodEntry {
      public final MethodInfo method;

      public MethodEntry(MethodInfo method) {
        this.method = method;
      }

      @Override
      public final boolean equals(Object obj) {
        return obj instanceof MethodEntry && method == ((MethodEntry)obj).method;
      }

      @Override
      public final int hashCode() {
        return method.hashCode();
      }
    }

    /**
     * JVM-internal methods render as the bare name; others get the filter icon, emphasized name,
     * descriptor and the class name in brackets in secondary style.
     */
    private final class MethodSearchRenderer extends ValueRenderer {
      @Override
      protected final void renderValue(@NotNull Object value) {
        renderEntry((MethodEntry)value);
      }

      protected final void renderEntry(@NotNull MethodEntry entry) {
        MethodInfo method = entry.method;
        if (method.jvmInternal) {
          appendText(method.getName());
        }
        else {
          appendIcon(icons.getFilterIcon(filterManager.matchesIncluded(method)));
          appendGap(Spacing.GAP_SMALL);
          append(method.getName(), TextStyles.EMPHASIS);
          appendText(method.getSignatureRef().getDescriptor());
          append(" [", TextStyles.SECONDARY);
          append(method.getClassRef().getFullName(), TextStyles.SECONDARY);
          append("]", TextStyles.SECONDARY);
        }
      }
    }

    private final class MethodMatcher implements EntryFilter {
      @Nullable private final MethodInfo method;

      public MethodMatcher(@Nullable MethodInfo method) {
        this.method = method;
      }

      @NotNull
      @Override
      public Object[] findMatchesAsObjects(@NotNull Matcher matcher, @NotNull String microModelText, JPanel dialogUi) {
        return findEntries(matcher, microModelText, dialogUi);
      }

      @NotNull
      public MethodEntry[] findEntries(@NotNull Matcher matcher, @NotNull String microModelText, JPanel dialogUi) {
        ArrayList<MethodEntry> list = new ArrayList<>();
        for (MethodInfo methodInfo : methods) {
          // The dialog's Matcher is reused via reset, and matches() requires the whole name to fit
          // the pattern, not just a substring.
          if (matcher.reset(methodInfo.getName()).matches()) {
            list.add(new MethodEntry(methodInfo));
          }
        }
        // Case-insensitive order by name; for example "apply" sorts before "Build".
        list.sort(new NameComparator());
        return list.toArray(new MethodEntry[0]);
      }

      @Override
      public boolean accepts(@NotNull Object value) {
        // Casts without a check; the dialog must hand in only MethodEntry values.
        return matches((MethodEntry)value);
      }

      public boolean matches(@NotNull MethodEntry methodEntry) {
        // Accepts only the entry for the leaf method given at construction; with a null leaf, the
        // equals contract makes every entry fail.
        return methodEntry.method.equals(method);
      }
    }
  }

  /**
   * Raw Comparator that casts both arguments to MethodEntry, so it is only fit for sorting entry
   * lists.
   */
  private static final class NameComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
      return compareNames((MethodSearch.MethodEntry)o1, (MethodSearch.MethodEntry)o2);
    }

    public int compareNames(MethodSearch.MethodEntry entry1, MethodSearch.MethodEntry entry2) {
      MethodInfo methodInfo1 = entry1.method;
      MethodInfo methodInfo2 = entry2.method;
      String s1 = methodInfo1.getName();
      String s2 = methodInfo2.getName();
      // Names differing only in case compare as 0; ArrayList.sort is stable, so such entries keep
      // their relative order.
      return s1.compareToIgnoreCase(s2);
    }
  }

}
