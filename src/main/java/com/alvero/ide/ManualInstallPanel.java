/*
 * Tab for manual-install IDEs. It shows only an instruction line and a filler, and it collects no
 * input, so the value it chooses is always null. That null is the Void target that
 * ManualPluginInstaller subclasses such as EclipseInstaller receive in createInstallAction.
 */
package com.alvero.ide;

import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.SwingUtils;

import java.awt.Insets;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ManualInstallPanel extends IdeChoicePanel {
    public ManualInstallPanel(@NotNull ManualPluginInstaller model) {
        super(model);

        add(SwingUtils.createPlainLabel("Press \"Install Plugin\" and follow the instructions that will be opened in your web browser\n"
                        + "to complete " + model.getName() + " plugin installation."
                ), new GridConstraints(0, 0, 1, 1, 0.0, 0.0,
                        Anchor.WEST, Fill.NONE, new Insets(0, 0, 3, 0)
                )
        );
        // The weighted filler takes the spare space so that the instruction stays at the top left.
        add(new JLabel(""), new GridConstraints(0, 1, 1, 1, 1.0, 1.0,
                Anchor.NORTHWEST, Fill.BOTH, new Insets(0, 0, 3, 0)
        ));
    }

    @Nullable
    protected Void getEmptyResult() {
        return null;
    }

    @Override
    protected boolean shouldConfirm() {
        // This panel takes no input, so it always answers false here.
        return false;
    }

    @Nullable @Override protected Object chooseValue() {
        return getEmptyResult();
    }
}
