/*
 * Card pane that shows, for each CPU profiling mode, a description, a Collected data list of
 * positive and negative hints, and an optional settings button. The constructor builds one
 * SettingsSection per mode id. registerSection stores each section in the map and adds its panel
 * as a card under the same id. bindRadioButton switches to a mode's card when its radio button is
 * selected. setControlsEnabled toggles the settings buttons of all sections together.
 */
package com.alvero.ak.actions2;

import com.alvero.actions.CpuSamplingAction;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.ActionButton;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.HtmlPaneBuilder;
import com.alvero.ui.Icons;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.Spacing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SamplingSettingsPanel extends AbstractTabPane
{
    /**
     * Fixed width for the HTML description. It also becomes the pane's preferred width, so the
     * text wraps at this width and the card doesn't stretch to the longest line.
     */
    private static final int TEXT_WIDTH = 590;

    /**
     * Mode ids serve as both map keys and card names, so callers of bindRadioButton must pass
     * these same strings.
     */
    static final String MODE_SAMPLING = "sampling";
    static final String MODE_ASYNC_CPU = "asyncSamplingCpu";
    static final String MODE_ASYNC_PERIODIC = "asyncSamplingPeriodic";
    static final String MODE_TRACING = "tracing";
    static final String MODE_CALL_COUNTING = "callCounting";

    /**
     * Keyed by mode id. It is read only by setControlsEnabled, to reach each section's button.
     */
    @NotNull
    private final HashMap<String, SettingsSection> sections = new HashMap<>();

    @NotNull
    private final Icons icons;

    public SamplingSettingsPanel(@NotNull Icons icons)
    {
        this.icons = icons;

        {
            // Hint calls are made in display order, since each one appends a row to the Collected
            // data list.
            SettingsSection section = new SettingsSection("Sampling estimates times of methods by periodically probing stacks of running threads. Overhead is usually low and depends on sampling period and number of threads. In this mode <b>method invocation counts are not available</b>. Time accuracy is high for long methods and low for short.");

            section.setCallStacksHint(true);
            section.setTimeHint(true);
            section.setInvocationCountsHint(false);
            section.setControl("CPU sampling settings...", new CpuSamplingAction());

            registerSection(MODE_SAMPLING, section);
        }

        {
            // The async modes send the sampling settings, so they share its settings button.
            SettingsSection section = new SettingsSection("Async sampling estimates CPU times of methods from stacks of threads sampled asynchronously. In this mode <b>method invocation counts are not available</b>.");
            section.setCallStacksHint(true);
            section.setCpuTimeHint(true);
            section.setInvocationCountsHint(false);
            section.setControl("CPU sampling settings...", new CpuSamplingAction());
            registerSection(MODE_ASYNC_CPU, section);
        }

        {
            SettingsSection section = new SettingsSection("Async periodic sampling estimates wall times of methods from stacks of threads sampled asynchronously at a fixed period. In this mode <b>method invocation counts are not available</b>.");
            section.setCallStacksHint(true);
            section.setWallTimeHint(true);
            section.setInvocationCountsHint(false);
            section.setControl("CPU sampling settings...", new CpuSamplingAction());
            registerSection(MODE_ASYNC_PERIODIC, section);
        }

        {
            // No setControl here, so this card gets a blank row where the settings button would
            // be.
            SettingsSection section = new SettingsSection("Tracing instruments methods to record call stacks, measure method times and count method invocations.");
            section.setCallStacksHint(true);
            section.setTimeHint(true);
            section.setInvocationCountsHint(true);
            registerSection(MODE_TRACING, section);
        }

        {
            SettingsSection section = new SettingsSection("Call counting instruments methods to count their invocations. In this mode <b>call stacks and method times are not collected</b>.");
            section.setCallStacksHint(false);
            section.setTimeHint(false);
            section.setInvocationCountsHint(true);
            registerSection(MODE_CALL_COUNTING, section);
        }
    }

    /**
     * Registering an id again replaces its map entry and its card.
     */
    private void registerSection(@NotNull String id, @NotNull SettingsSection section)
    {
        sections.put(id, section);
        // createPanel runs here, so each section's hints and control must be set before
        // registration. Later additions would not appear because the panel is cached.
        addCard(id, section.createPanel());
    }

    public void bindRadioButton(@NotNull JRadioButton radio, @NotNull String mode)
    {
        // The item listener fires on both selection and deselection. Only SELECTED shows a card,
        // so moving between radios in one group changes the card once.
        radio.addItemListener(e -> {
            if ( e.getStateChange() == ItemEvent.SELECTED ) {
                showCard(mode);
            }
        });
    }

    public void setControlsEnabled(boolean enabled)
    {
        // Sections without a settings button are skipped; in this constructor those are tracing
        // and call counting.
        for ( SettingsSection section : sections.values() ) {
            if ( section.control != null ) {
                section.control.setEnabled(enabled);
            }
        }
    }

    /**
     * Inner rather than static because the hint methods read the outer icons field.
     */
    private class SettingsSection
    {
        @NotNull
        private final String myDescription;

        @NotNull
        private final ArrayList<HintEntry> items;

        /**
         * Set only through setControl. Null makes createPanel add a blank row instead of a button.
         */
        @Nullable
        private ActionButton control;

        /**
         * Cached result of createPanel; it stays null until the first call.
         */
        @Nullable
        private JPanel panel;

        public SettingsSection(@NotNull String description)
        {
            items = new ArrayList<>();
            myDescription = description;
        }

        @NotNull
        public JComponent createPanel()
        {
            // Repeat calls return the same panel, so hints or a control added after the first
            // build are not shown.
            if ( panel != null ) {
                return panel;
            }

            GridBagPanelBuilder pb = new GridBagPanelBuilder();
            {
                HtmlPaneBuilder builder = new HtmlPaneBuilder();
                builder.setText(myDescription);

                JTextPane pane = builder.build();
                // Sizing the pane to TEXT_WIDTH first makes it lay out the HTML at that width. The
                // preferred height read next then matches the wrapped text, and that computed
                // height replaces the 10.
                pane.setSize(new Dimension(TEXT_WIDTH, 10));
                pane.setPreferredSize(new Dimension(TEXT_WIDTH, pane.getPreferredSize().height));

                pb.add(pane);
            }
            pb.addVerticalSpacer();
            pb.add(SwingUtils.createTitle("Collected data")).insets.top = Spacing.scale(2.0);

            {
                PanelBuilder b = new PanelBuilder();
                // One row per hint, in insertion order: the icon, a small gap, then the text.
                for ( HintEntry entry : items ) {
                    b.addIcon(entry.icon).addGap(Spacing.GAP_SMALL);
                    b.addText(entry.myDescription);
                }
                pb.add(b).insets.top = Spacing.scale(1.0);
            }

            if ( control != null ) {
                GridBagPanelBuilder b = new GridBagPanelBuilder();
                b.add(control);
                pb.add(b.createPanel()).insets.top = Spacing.scale(2.0);
            }
            else {
                // The blank row keeps the same top spacing as the button row, so cards with and
                // without a button line up.
                pb.addBlankRow().insets.top = Spacing.scale(2.0);
            }

            panel = new JPanel(new BorderLayout());
            // Placing the content at WEST keeps it at its preferred width on the left instead of
            // stretched across the card.
            panel.add(pb.createPanel(), BorderLayout.WEST);

            return panel;
        }

        public void setControl(@NotNull String label, @NotNull ToolbarAction action)
        {
            control = ActionButton.create(label, action);
        }

        /**
         * Positive and negative hints differ only in their icon, and both append to the same list.
         */
        public void addPositiveHint(@NotNull String text)
        {
            items.add(new HintEntry(icons.positiveIcon, text));
        }

        public void addNegativeHint(@NotNull String text)
        {
            items.add(new HintEntry(icons.negativeIcon, text));
        }

        public void setCallStacksHint(boolean value)
        {
            if ( value ) {
                addPositiveHint("Call stacks are collected.");
            }
            else {
                addNegativeHint("Call stacks are not collected.");
            }
        }

        /**
         * Each set*Hint call adds exactly one row, the positive or the negative text depending on
         * value. Calling one twice adds two rows.
         */
        public void setTimeHint(boolean value)
        {
            if ( value ) {
                addPositiveHint("Method time is measured according to settings.");
            }
            else {
                addNegativeHint("Method time is not measured.");
            }
        }

        public void setWallTimeHint(boolean value)
        {
            if ( value ) {
                addPositiveHint("Method wall time is measured according to settings.");
            }
            else {
                addNegativeHint("Method wall time is not measured.");
            }
        }

        public void setCpuTimeHint(boolean value)
        {
            if ( value ) {
                addPositiveHint("Method CPU time is measured according to settings.");
            }
            else {
                addNegativeHint("Method CPU time is not measured.");
            }
        }

        public void setInvocationCountsHint(boolean value)
        {
            if ( value ) {
                addPositiveHint("Method invocation counts are available.");
            }
            else {
                addNegativeHint("Method invocation counts are not available.");
            }
        }
    }

    /**
     * An icon paired with its row text; only createPanel reads these entries.
     */
    private static class HintEntry
    {
        @NotNull
        final Icon icon;

        @NotNull
        final String myDescription;

        public HintEntry(@NotNull Icon icon, @NotNull String myDescription)
        {
            this.icon = icon;
            this.myDescription = myDescription;
        }
    }
}
