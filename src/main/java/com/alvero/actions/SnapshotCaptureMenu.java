/*
 * Popup menu that sets what happens after a snapshot is captured. It holds one radio item per
 * SnapshotCaptureMode value, in declaration order. Each item writes its mode to the settings
 * store, and prepare checks it when it matches the stored mode.
 */
package com.alvero.actions;

import com.alvero.settings.SettingsStore;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ui.actions.Visibility;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public class SnapshotCaptureMenu extends ActionGroup {
    @NotNull
    private final SettingsStore snapshotSettings;

    public SnapshotCaptureMenu(@NotNull SettingsStore settings) {
        this.snapshotSettings = settings;
        setVisibility(Visibility.POPUP);
        setText2("On Snapshot Capture");
        setDescription("Configure action when snapshot is captured");
        // Items follow enum order, so a new constant adds a menu entry without other changes.
        for (SnapshotCaptureMode snapshotCaptureMode : SnapshotCaptureMode.values()) {
            add(new SnapshotCaptureOption(snapshotCaptureMode));
        }
    }

    /**
     * Radio item tied to one mode. Its checked state is read again from the settings on every
     * prepare, so changes made elsewhere show up.
     */
    private final class SnapshotCaptureOption extends ToolbarAction {

        @NotNull
        private final SnapshotCaptureMode mode;

        public SnapshotCaptureOption(@NotNull SnapshotCaptureMode snapshotCaptureMode) {
            super(ToolbarAction.ActionType.RADIO);
            this.mode = snapshotCaptureMode;
            setText2(this.mode.getName());
            setDescription(this.mode.getDescription());
        }

        @Override
        public final void perform(@NotNull DataContext dataContext) {
            SnapshotCaptureMenu.this.snapshotSettings.setCaptureMode(this.mode);
        }

        @Override
        public final void prepare(@NotNull DataContext dataContext) {
            setChecked(this.mode == SnapshotCaptureMenu.this.snapshotSettings.getCaptureMode());
        }
    }
}
