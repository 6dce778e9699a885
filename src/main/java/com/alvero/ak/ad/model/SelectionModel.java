/*
 * Holds a single nullable HoverResult selection plus a multi-select flag, and broadcasts a
 * SelectionEvent to every registered listener when either changes. setSelection skips values equal
 * by Objects.equals and otherwise sends the new and previous selection. Toggling multi-select or
 * calling refreshSelection sends the unchanged selection as both current and previous, with the
 * current flag. The expandable and leaf queries read the same selection, filtered by
 * HoverResult.isExpandable or isLeaf.
 */
package com.alvero.ak.ad.model;

import com.alvero.util.Assertions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SelectionModel {
    
    @NotNull
    private final ArrayList<SelectionListener> listeners = new ArrayList<>();
    
    @Nullable
    private HoverResult selection;
    private boolean multiSelectEnabled = false;

    @NotNull
    public final List<? extends SelectionListener> getListeners() {
        // Returns the internal list itself, not a copy.
        List result = listeners;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    public final void addListener(@NotNull SelectionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // A listener added twice is flagged through Assertions.fail, and removing one that is
        // absent does nothing.
        if (listeners.contains(listener)) {
            Assertions.fail();
        }
        listeners.add(listener);
    }

    public final void removeListener(@NotNull SelectionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        listeners.remove(listener);
    }

    public boolean isSelectionEmpty() {
        return selection == null;
    }

    public boolean hasExpandableSelection() {
        return selection != null && selection.isExpandable();
    }

    public boolean hasLeafSelection() {
        return selection != null && selection.isLeaf();
    }

    @Nullable
    public final HoverResult getSelection() {
        return selection;
    }

    /**
     * Example: setting a selection equal to the current one sends nothing, while changing from A
     * to null calls each listener with current null and previous A.
     */
    public final void setSelection(@Nullable HoverResult newSelection) {
        if (Objects.equals(selection, newSelection)) {
            return;
        }
        HoverResult previousSelection = selection;
        selection = newSelection;
        fireSelectionChanged(newSelection, previousSelection);
    }

    public void clearSelection() {
        setSelection(null);
    }

    @Nullable
    public HoverResult getExpandableSelection() {
        HoverResult current = selection;
        // Returns null both when nothing is selected and when the selection is not expandable, so
        // callers cannot tell those cases apart from the result.
        return current != null && current.isExpandable() ? current : null;
    }

    @Nullable
    public HoverResult getLeafSelection() {
        HoverResult current = selection;
        return current != null && current.isLeaf() ? current : null;
    }

    /**
     * Builds a separate event for each listener, all carrying the current multi-select flag.
     * Listeners must not add or remove listeners during the call, because the for-each iteration
     * over the ArrayList detects such changes.
     */
    public final void fireSelectionChanged(@Nullable HoverResult newSelection, @Nullable HoverResult previousSelection) {
        for (SelectionListener listener : listeners) {
            listener.selectionChanged(new SelectionEvent(this, newSelection, previousSelection, multiSelectEnabled));
        }
    }

    public final boolean isMultiSelectEnabled() {
        return multiSelectEnabled;
    }

    public final void setMultiSelectEnabled(boolean newMultiSelectEnabled) {
        if (multiSelectEnabled == newMultiSelectEnabled) {
            return;
        }
        multiSelectEnabled = newMultiSelectEnabled;
        // Listeners see a mode change as an event whose current and previous selections are the
        // same object.
        refreshSelection();
    }

    public final void refreshSelection() {
        // Lets listeners redraw for the current selection without any change being made.
        for (SelectionListener listener : listeners) {
            listener.selectionChanged(new SelectionEvent(this, selection, selection, multiSelectEnabled));
        }
    }

    public interface SelectionListener {
        default void selectionChanged(@NotNull SelectionEvent event) {
            if (event == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
        }
    }

    public static final class SelectionEvent {
        
        @NotNull
        private final SelectionModel selectionModel;
        
        @Nullable
        private final HoverResult currentSelection;
        
        @Nullable
        private final HoverResult previousSelection;
        /**
         * Records the flag at the moment the event was built, so later toggles do not alter it.
         */
        private final boolean multiSelectEnabled;

        public SelectionEvent(@NotNull SelectionModel selectionModel, @Nullable HoverResult currentSelection, @Nullable HoverResult previousSelection, boolean multiSelectEnabled) {
            if (selectionModel == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            this.selectionModel = selectionModel;
            this.currentSelection = currentSelection;
            this.previousSelection = previousSelection;
            this.multiSelectEnabled = multiSelectEnabled;
        }
        
        @NotNull
        public SelectionModel getSelectionModel() {
            SelectionModel result = selectionModel;
            if (result == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return result;
        }

        @Nullable
        public HoverResult getPreviousSelection() {
            return previousSelection;
        }

        @Nullable
        public HoverResult getCurrentSelection() {
            return currentSelection;
        }

        public boolean isMultiSelectEnabled() {
            return multiSelectEnabled;
        }
    }
}
