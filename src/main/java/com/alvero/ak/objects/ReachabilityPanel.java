/*
 * Shows four check boxes that choose which reachability levels a view includes. Each box is bound
 * to a boolean setting under the caller's prefix, so the choices persist between uses. A listener
 * added to the panel is attached to all four boxes. getReachabilityTypes turns the current ticks
 * into an array of levels in a fixed order.
 */
package com.alvero.ak.objects;

import com.alvero.heap.stats.ReachabilityLevel;
import com.alvero.settings.BooleanSetting;
import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.SwingUtils;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public final class ReachabilityPanel extends JPanel {
    @NotNull
    private final JCheckBox strongBox;
    @NotNull
    private final JCheckBox weakSoftBox;
    @NotNull
    private final JCheckBox finalizerBox;
    @NotNull
    private final JCheckBox unreachableBox;

    public ReachabilityPanel(@NotNull final SettingsRegistry settings, @NotNull final String settingPrefix, @NotNull final String panelTitle) {
        super(new GridBagLayout());

        add(new JLabel(panelTitle), new GridConstraints(0, 1, 1, 1, 1, 0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 5, 0)));
        // By default, strong and weak/soft are ticked, while pending finalization and unreachable
        // are not.
        strongBox = createCheckBox(settings, "Strong reachable{S}", settingPrefix, "strong", true);
        add(strongBox, new GridConstraints(0, 2, 1, 1, 1, 0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 3, 0)));

        weakSoftBox = createCheckBox(settings, "Weak/soft reachable{W}", settingPrefix, "weak-soft", true);
        add(weakSoftBox, new GridConstraints(0, 3, 1, 1, 1, 0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 3, 0)));

        finalizerBox = createCheckBox(settings, "Pending finalization{P}", settingPrefix, "finalizer", false);
        add(finalizerBox, new GridConstraints(0, 4, 1, 1, 1, 0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 3, 0)));

        unreachableBox = createCheckBox(settings, "Unreachable{U}", settingPrefix, "unreachable", false);
        add(unreachableBox, new GridConstraints(0, 5, 1, 1, 1, 0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 3, 0)));
    }

    @NotNull
    private JCheckBox createCheckBox(@NotNull final SettingsRegistry settings, @NotNull final String text, @NotNull final String settingPrefix, @NotNull final String settingName, final boolean defaultVal) {
        // Builds the setting key from prefix and name; for example, prefix "heap" with name
        // "strong" gives "heap.reachability-chooser.strong".
        return SwingUtils.bindCheckBox(SwingUtils.createCheckBox(text), new BooleanSetting(settings, settingPrefix + ".reachability-chooser." + settingName, defaultVal));
    }

    /**
     * The same listener is registered on each box, so toggling any one of them fires it.
     */
    public void addActionListener(final ActionListener actionListener) {
        strongBox.addActionListener(actionListener);
        weakSoftBox.addActionListener(actionListener);
        finalizerBox.addActionListener(actionListener);
        unreachableBox.addActionListener(actionListener);
    }

    /**
     * Levels are returned in the order STRONG, WEAK_OR_SOFT, FINALIZER, UNREACHABLE. Ticking
     * strong and unreachable gives [STRONG, UNREACHABLE], and ticking none gives an empty array.
     */
    public ReachabilityLevel[] getReachabilityTypes() {
        final List<ReachabilityLevel> types = new ArrayList<ReachabilityLevel>(4);

        if (strongBox.isSelected())
            types.add(ReachabilityLevel.STRONG);
        if (weakSoftBox.isSelected())
            types.add(ReachabilityLevel.WEAK_OR_SOFT);
        if (finalizerBox.isSelected())
            types.add(ReachabilityLevel.FINALIZER);
        if (unreachableBox.isSelected())
            types.add(ReachabilityLevel.UNREACHABLE);

        return types.toArray(new ReachabilityLevel[0]);
    }
}
