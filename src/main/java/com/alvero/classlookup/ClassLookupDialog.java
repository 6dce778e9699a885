/*
 * Builds a searchable class picker over a heap snapshot. showClassLookup wires a LookupDialog with
 * a renderer, an options panel and a matcher. When the query runs, or when the include-subclasses
 * box or the reachability panel fires, the dialog filters through EntryMatcher.findMatches. That
 * method reads the options panel to choose which reachability levels to sum, builds one ClassEntry
 * per matching class with instance and byte totals, and sorts them by rank and then by name.
 * EntryRenderer turns each entry into a one-line label, and CountValue caches the formatted
 * numbers.
 */
package com.alvero.classlookup;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ReachabilityLevel;
import com.alvero.heap.stats.RetainedSizeCalculator;
import com.alvero.heapsnapshot.SnapshotNodes;
import com.alvero.obfuscator.ClassRef;
import com.alvero.ak.objects.ReachabilityPanel;
import com.alvero.settings.BooleanSetting;
import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Icons;
import com.alvero.ui.SettingsModel;
import com.alvero.ui.Spacing;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TextStyles;
import com.alvero.ui.ValueRenderer;
import com.alvero.util.Checks;
import com.alvero.util.MathUtil;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public final class ClassLookupDialog {

    private ClassLookupDialog() {}

    /**
     * Only parameters 1, 2, 9 and 10 are null-checked; the hint, title, label and entries go to
     * the dialog as given. The options panel is built before any listener is attached, and its
     * reachability panel is non-null only when showReachability was passed to it, which is why the
     * same flag guards the lookup below.
     */
    public static void showClassLookup(@NotNull final HeapSnapshot snapshot, @NotNull final SettingsModel settings, final String hint, final String title, final String includeSubclassesLabel, final boolean showReachability, final boolean allowEmpty, final EntrySource<ClassEntry> entries, @NotNull final Icons icons, @NotNull final SettingsRegistry registry) {
        if (snapshot == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (settings == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (icons == null) {
            throw new IllegalArgumentException("Parameter 9 must not be null");
        }
        if (registry == null) {
            throw new IllegalArgumentException("Parameter 10 must not be null");
        }
        final LookupDialog<ClassEntry> dialog = new LookupDialog<ClassEntry>(settings, entries);
        dialog.setHint(hint);
        dialog.setTitle(title);
        dialog.setPrompt("Enter class name:");
        dialog.setRenderer(new EntryRenderer(snapshot, icons));
        final ClassLookupPanel options = new ClassLookupPanel(includeSubclassesLabel, showReachability, registry);
        dialog.setOptionsPanel(options);
        // Both option controls share this listener, so toggling either one re-runs the current
        // query through the matcher rather than leaving old results on screen.
        final ActionListener listener = actionEvent -> dialog.applyFilter();
        options.includeSubclasses.addActionListener(listener);
        if (showReachability) {
            final ReachabilityPanel reachability = options.reachability;
            if (reachability == null) {
                Checks.unreachable();
            }
            reachability.addActionListener(listener);
        }
        // Installed last; allowEmpty decides whether classes with zero counted instances still
        // appear in the list.
        dialog.setMatcher(new EntryMatcher(snapshot, allowEmpty));
    }

    /**
     * The cast in findMatches assumes the options panel handed back by the dialog is the
     * ClassLookupPanel installed by showClassLookup.
     */
    private static final class EntryMatcher implements EntryFilter {

        private final HeapSnapshot snapshot;
        private final boolean allowEmpty;

        public EntryMatcher(final HeapSnapshot snapshot, final boolean allowEmpty) {
            this.snapshot = snapshot;
            this.allowEmpty = allowEmpty;
        }

        @NotNull
        public ClassEntry[] findMatches(@NotNull final Matcher matcher, @NotNull final String query, final JPanel options) {
            if (matcher == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            if (query == null) {
                throw new IllegalArgumentException("Parameter 2 must not be null");
            }
            final ClassLookupPanel panel = (ClassLookupPanel) options;
            // Passed to the calculator for every level, so when checked the counts and bytes are
            // computed with subclasses included.
            final boolean selected = panel.includeSubclasses.isSelected();
            final ReachabilityLevel[] levels;
            // Without a reachability panel every level is summed, so the totals cover objects at
            // all reachability levels.
            if (panel.reachability != null) {
                levels = panel.reachability.getReachabilityTypes();
            }
            else {
                levels = ReachabilityLevel.values();
            }
            final ArrayList<ClassEntry> list = new ArrayList<ClassEntry>();
            final RetainedSizeCalculator calculator = this.snapshot.getRetainedSizeCalculator();
            final SnapshotNodes externalIndex = this.snapshot.externalIndex;
            HashMap<String, ClassEntry> byName;
            int heapNodeClassId;
            // With an external index, results are limited to classes that descend from the class
            // found for that name, and entries with the same full name are merged; the map and the
            // id are only needed in that case.
            if (externalIndex != null) {
                byName = new HashMap<String, ClassEntry>();
                heapNodeClassId = this.snapshot.findClassId("HeapNode");
            }
            else {
                byName = null;
                heapNodeClassId = 0;
            }
            // Example: if levels holds two values giving counts 3 and 2 and bytes 48 and 32, the
            // class gets an entry with 5 instances and 80 bytes.
            for (final int classId : this.snapshot.getClassIds()) {
                final ClassRef classRef = this.snapshot.getClassInfo(classId).getClassKey().getClassFile();
                if (externalIndex != null) {
                    int found = 0;
                    int current = classId;
                    // Walks up from the class itself, so the named class also passes; the chain is
                    // taken to end at id 0, and a class whose chain never meets the id is skipped.
                    while (current != 0) {
                        if (current == heapNodeClassId) {
                            found = 1;
                            break;
                        }
                        current = this.snapshot.getSuperClassId(current);
                    }
                    if (found == 0) {
                        continue;
                    }
                }
                // find() accepts the pattern anywhere in the full name, so the full name alone
                // decides inclusion; the simple name only affects the rank below.
                if (matcher.reset(classRef.getFullName()).find()) {
                    int instanceCount = 0;
                    long byteCount = 0L;
                    for (ReachabilityLevel value : levels) {
                        instanceCount += calculator.getCount(classId, selected, value);
                        byteCount += calculator.getBytes(classId, selected, value);
                    }
                    // A class with no instances at the chosen levels is dropped unless allowEmpty
                    // is set.
                    if (instanceCount != 0 || this.allowEmpty) {
                        // 0: simple name contains the query, 1: simple name matches, 2: only the full name matches
                        int rank = 2;
                        // matches() requires the pattern to cover the whole simple name, and
                        // contains() then tests the raw query text literally, so rank 0 needs both
                        // to hold.
                        if (matcher.reset(classRef.getSimpleName()).matches()) {
                            rank = 1;
                            if (classRef.getSimpleName().contains(query)) {
                                rank = 0;
                            }
                        }
                        ClassEntry classEntry;
                        if (externalIndex != null) {
                            final String fullName = classRef.getFullName();
                            // A later class with the same full name adds its totals to the first
                            // entry, which keeps its own class id and rank; no second row is
                            // added.
                            classEntry = byName.get(fullName);
                            if (classEntry != null) {
                                classEntry.instances.add(instanceCount);
                                classEntry.bytes.add(byteCount);
                                continue;
                            }
                            classEntry = new ClassEntry(classId, rank, instanceCount, byteCount);
                            byName.put(fullName, classEntry);
                        }
                        else {
                            classEntry = new ClassEntry(classId, rank, instanceCount, byteCount);
                        }
                        list.add(classEntry);
                    }
                }
            }
            // Lower rank sorts first; equal ranks are ordered by display name ignoring case, so
            // "arrayList" comes before "HashMap".
            list.sort((first, second) -> {
                final int firstRank = first.rank;
                final int secondRank = second.rank;
                if (firstRank != secondRank) {
                    return MathUtil.compare(firstRank, secondRank);
                }
                return this.snapshot.getClassInfo(first.classId).getClassKey().getClassFile().getDisplayName()
                    .compareToIgnoreCase(this.snapshot.getClassInfo(second.classId).getClassKey().getClassFile().getDisplayName());
            });
            final ClassEntry[] entryArray = list.toArray(new ClassEntry[0]);
            if (entryArray == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return entryArray;
        }

        /**
         * Returns false for every non-null entry; the Object overload below casts and delegates
         * here.
         */
        public boolean accepts(@NotNull final ClassEntry classEntry) {
            if (classEntry == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            return false;
        }

        @Override
        public boolean accepts(@NotNull final Object o) {
            if (o == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            return this.accepts((ClassEntry) o);
        }

        @NotNull
        @Override
        public Object[] findMatchesAsObjects(@NotNull final Matcher matcher, @NotNull final String query, final JPanel options) {
            if (matcher == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            if (query == null) {
                throw new IllegalArgumentException("Parameter 2 must not be null");
            }
            final Object[] matches = this.findMatches(matcher, query, options);
            if (matches == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return matches;
        }
    }

    /**
     * One row of the result list. The totals are mutable CountValue holders so merged duplicates
     * can add into them, and equality and hash code depend on the class id alone, not on rank or
     * totals.
     */
    public static final class ClassEntry {
        public final int classId;
        public final int rank;
        public final CountValue instances;
        public final CountValue bytes;

        public ClassEntry(final int classId, final int rank, final int instances, final long bytes) {
            this.classId = classId;
            this.rank = rank;
            this.instances = new CountValue(instances);
            this.bytes = new CountValue(bytes);
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof ClassEntry && this.classId == ((ClassEntry) o).classId;
        }

        @Override
        public int hashCode() {
            return this.classId;
        }
    }

    private static final class EntryRenderer extends ValueRenderer {
        @NotNull
        private final HeapSnapshot snapshot;
        @NotNull
        private final Icons renderStyle;

        public EntryRenderer(@NotNull final HeapSnapshot snapshot, @NotNull final Icons renderStyle) {
            super();
            if (snapshot == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            if (renderStyle == null) {
                throw new IllegalArgumentException("Parameter 2 must not be null");
            }
            this.snapshot = snapshot;
            this.renderStyle = renderStyle;
        }

        /**
         * Produces a line such as "Name [source; N instance; M bytes]", where N and M are the
         * formatted totals. With zero instances it ends "[N instances]" and prints no bytes. The
         * source part is left out when the source name is empty; getSourceName must not return
         * null because isEmpty is called on it.
         */
        protected void renderEntry(@NotNull final ClassEntry classEntry) {
            if (classEntry == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            this.appendIcon(this.renderStyle.indentIcon);
            this.appendGap(Spacing.GAP_SMALL);
            final ClassRef classRef = this.snapshot.getClassInfo(classEntry.classId).getClassKey().getClassFile();
            this.append(classRef.getDisplayName(), TextStyles.EMPHASIS);
            this.append(" [", TextStyles.SECONDARY);
            final String sourceName = classRef.getSourceName();
            if (!sourceName.isEmpty()) {
                this.append(sourceName, TextStyles.SECONDARY);
                this.append("; ", TextStyles.SECONDARY);
            }
            this.append(classEntry.instances.getFormattedValue(), TextStyles.SECONDARY);
            // hasInstances decides both whether the plural text closes the bracket and whether the
            // byte total follows. A count of 1 takes the singular branch and still prints bytes.
            final boolean hasInstances = classEntry.instances.getValue() != 0L;
            if (classEntry.instances.getValue() == 1L) {
                this.append(" instance; ", TextStyles.SECONDARY);
            }
            else {
                this.append(hasInstances ? " instances; " : " instances]", TextStyles.SECONDARY);
            }
            if (hasInstances) {
                this.append(classEntry.bytes.getFormattedValue(), TextStyles.SECONDARY);
                this.append(" bytes]", TextStyles.SECONDARY);
            }
        }

        @Override
        protected void renderValue(@NotNull final Object entry) {
            if (entry == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            this.renderEntry((ClassEntry) entry);
        }
    }

    public static final class ClassLookupPanel extends JPanel {
        public final JCheckBox includeSubclasses;
        public final ReachabilityPanel reachability;

        /**
         * The checkbox state persists in the registry under the key shown, with a default of true.
         * When requested, the reachability panel sits in column 1 beside the checkbox and keeps
         * its state under the "class-lookup" prefix; otherwise the field is null, which both
         * showClassLookup and EntryMatcher test.
         */
        public ClassLookupPanel(final String text, final boolean shouldReachabilityButtonBeVisible, @NotNull final SettingsRegistry settingsRegistry) {
            super(new GridBagLayout());
            if (settingsRegistry == null) {
                throw new IllegalArgumentException("Parameter 3 must not be null");
            }
            this.includeSubclasses = SwingUtils.createCheckBox(text);
            SwingUtils.bindCheckBox(this.includeSubclasses, new BooleanSetting(settingsRegistry, "class-lookup.include-subclasses", true));
            this.add(this.includeSubclasses, new GridConstraints(0, 0, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 10, 0)));
            if (shouldReachabilityButtonBeVisible) {
                this.add(this.reachability = new ReachabilityPanel(settingsRegistry, "class-lookup", "Reachability from GC roots:"), new GridConstraints(0, 1, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 5, 0)));
            }
            else {
                this.reachability = null;
            }
        }
    }
}
