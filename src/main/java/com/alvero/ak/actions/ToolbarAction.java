/*
 * Swing action base that keeps all of its state in AbstractAction's key/value table: the name with
 * its mnemonic, the accelerator, the description, the icon and icon size, plus flags stored under
 * the string keys declared here. Because each setter goes through putValue, components bound to
 * the action receive a property change whenever a value changes. The type fixed at construction
 * decides which flag may be read or written: pressed only for PLAIN, checked only for CHECK and
 * RADIO. On invocation a data context is built from the event source, the subclass prepares
 * against it, and perform runs only if the action is then enabled.
 */
package com.alvero.ak.actions;

import com.alvero.ui.ComponentMap;
import com.alvero.util.Assertions;
import com.alvero.util.Environment;
import com.alvero.util.MnemonicKey;
import com.alvero.util.MnemonicText;
import com.alvero.util.StringUtils;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataContext;
import com.alvero.statistics.UsageStatistics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ToolbarAction extends AbstractAction {
    public enum ActionType {
        PLAIN,
        CHECK,
        RADIO,
        SEPARATOR
    }

    public static final @NotNull String pressedKey = "ykPressed";
    public static final @NotNull String focusableKey = "ykFocusable";
    public static final @NotNull String ownSizedKey = "ykOwnSized";
    public static final @NotNull String checkedKey = "ykChecked";
    public static final @NotNull String iconSizeKey = "ykIconSize";
    private static final @NotNull String peerKey = "ykPeer";
    public static final String doNotCancelPopupKey = "ykDoNotCancelPopupOnClick";
    public static final String tooltipPositionKey = "ykTooltipPosition"; // TooltipAnchor

    public static final @NotNull ComponentMap<String> keyRegistry = new ComponentMap<>();
    /**
     * Fixed for the life of the action and checked by the pressed and checked accessors.
     */
    private final @NotNull ActionType type;
    public boolean enabledFlag = true;

    public ToolbarAction() {
        this(ActionType.PLAIN);
    }

    /**
     * Creates an action of the given type.
     *
     * @param type type of action
     */
    public ToolbarAction(@NotNull ActionType type) {
        super();
        this.type = type;
        // Stored through putValue, so isFocusable reads true until a subclass clears it.
        setFocusable(true);
    }

    public final @NotNull ActionType getType() {
        return type;
    }

    public final @Nullable String getName() {
        return (String) getValue(NAME);
    }

    /**
     * Calls Assertions.fail when no NAME value is set, then returns the name.
     */
    public final @NotNull String requireName() {
        String name = getName();
        if (name == null) {
            Assertions.fail();
        }
        return name;
    }

    /**
     * The text is parsed for a mnemonic marker by MnemonicText.parse; null clears the name and
     * both mnemonic values.
     */
    public final void setText2(@Nullable String text) {
        setMnemonicText(text != null ? MnemonicText.parse(text) : null);
    }

    public final void setMnemonicText(@Nullable MnemonicText mnemonicText) {
        if (mnemonicText != null) {
            // setNameOnly first resets the mnemonic key and index to -1, so text without a
            // mnemonic keeps no stale one from earlier text; the parsed mnemonic is applied only
            // after that reset.
            setNameOnly(mnemonicText.getText());
            MnemonicKey mnemonic = mnemonicText.getMnemonic();
            if (mnemonic != null) {
                setMnemonicKey(mnemonic.getKeyCode());
                setDisplayedMnemonicIndex(mnemonic.getIndex());
            }
        } else {
            setNameOnly(null);
        }
    }

    private void setNameOnly(@Nullable String name) {
        putValue(NAME, name);
        setMnemonicKey(-1);
        setDisplayedMnemonicIndex(-1);
    }

    public final int getMnemonicKey() {
        Integer value = (Integer) getValue(MNEMONIC_KEY);
        // An absent value reads as -1, the same convention the setter uses for "no mnemonic".
        return value != null ? value : -1;
    }

    public final void setMnemonicKey(int mnemonicKey) {
        // Negative codes are stored as null, so MNEMONIC_KEY holds either a real key code or
        // nothing.
        putValue(MNEMONIC_KEY, mnemonicKey < 0 ? null : mnemonicKey);
    }

    public final int getDisplayedMnemonicIndex() {
        Integer value = (Integer) getValue(DISPLAYED_MNEMONIC_INDEX_KEY);
        return value != null ? value : -1;
    }

    private void setDisplayedMnemonicIndex(int position) {
        // Unlike the key, the index is stored as given, including -1, which Swing reads as "no
        // underlined character".
        putValue(DISPLAYED_MNEMONIC_INDEX_KEY, position);
    }

    public final @Nullable KeyStroke getAccelerator() {
        return (KeyStroke) getValue(ACCELERATOR_KEY);
    }

    /**
     * On a Mac, a supplied {@code Control} modifier that corresponds to a {@code Command} key is
     * replaced.
     */
    public final void setAcceleratorText(@Nullable String acceleratorText) {
        // For example, "control S" is passed on as "meta S"; KeyStroke.getKeyStroke returns null
        // for null or unparsable text, which clears the accelerator.
        if (Environment.getInstance().isMac() && acceleratorText != null) {
            acceleratorText = StringUtils.replace(acceleratorText, "control", "meta");
        }
        setAccelerator(KeyStroke.getKeyStroke(acceleratorText));
    }

    public final void setAccelerator(@Nullable KeyStroke accelerator) {
        putValue(ACCELERATOR_KEY, accelerator);
    }

    public final @Nullable String getDescription() {
        return (String) getValue(SHORT_DESCRIPTION);
    }

    /**
     * Sets a description of the action.
     */
    public final void setDescription(@Nullable String shortDescription) {
        putValue(SHORT_DESCRIPTION, shortDescription);
    }

    public final @Nullable Icon getSmallIcon() {
        return (Icon) getValue(SMALL_ICON);
    }

    public final void setIcon(@Nullable Icon icon) {
        putValue(SMALL_ICON, icon);
    }

    public final @Nullable Dimension getIconSize() {
        // Null when no explicit size was set; ToolbarButton then falls back to its default size.
        return (Dimension) getValue(iconSizeKey);
    }

    public final void setIconSize(Dimension iconSize) {
        putValue(iconSizeKey, iconSize);
    }

    /**
     * Calls Assertions.fail unless the type is PLAIN; an unset value reads as false.
     */
    public final boolean isPressed() {
        if (type != ActionType.PLAIN) {
            Assertions.fail();
        }
        Boolean b = (Boolean) getValue(pressedKey);
        return b != null && b;
    }

    public final void setPressed(boolean flag) {
        if (type != ActionType.PLAIN) {
            Assertions.fail();
        }
        putValue(pressedKey, flag);
    }

    public final boolean isFocusable() {
        Boolean b = (Boolean) getValue(focusableKey);
        return b != null && b;
    }

    public final void setFocusable(boolean flag) {
        putValue(focusableKey, flag);
    }

    public final boolean isOwnSized() {
        Boolean b = (Boolean) getValue(ownSizedKey);
        return b != null && b;
    }

    public final void setOwnSized(boolean flag) {
        putValue(ownSizedKey, flag);
    }

    /**
     * Calls Assertions.fail unless the type is CHECK or RADIO; an unset value reads as false.
     */
    public final boolean isChecked() {
        if (type != ActionType.CHECK && type != ActionType.RADIO) {
            Assertions.fail();
        }
        Boolean b = (Boolean) getValue(checkedKey);
        return b != null && b;
    }

    public final void setChecked(boolean flag) {
        if (type != ActionType.CHECK && type != ActionType.RADIO) {
            Assertions.fail();
        }
        putValue(checkedKey, flag);
    }

    /**
     * The peer is stored under a private key, so these two methods are the only way to reach it.
     */
    public final @Nullable JComponent getPeer() {
        return (JComponent) getValue(peerKey);
    }

    /**
     * Sets an optional UI component for the action.
     */
    public final void setPeer(@Nullable JComponent comp) {
        putValue(peerKey, comp);
    }

    /**
     * Called each time before perform.
     */
    public void prepare(@NotNull DataContext context) {

    }

    public abstract void perform(@NotNull DataContext context);

    @Override
    public final void actionPerformed(@NotNull ActionEvent e) {
        // The event source is cast to Component, so events must come from a component. prepare
        // runs before the enabled check so it can enable or disable the action for this context.
        DataContext context = ContextUtil.createContext((Component) e.getSource());
        prepare(context);
        if (isEnabled()) {
            // Usage is recorded only when the action actually runs.
            UsageStatistics.getInstance().recordFeature(this);
            perform(context);
        }
    }

    public boolean keepsPopupOpen() {
        return false;
    }

    /**
     * Copies text, description, mnemonic and accelerator; the icon, icon size and flag values are
     * not copied. The name goes through setText2, which parses it and resets the mnemonic; the
     * explicit key and index copied next then overwrite that result.
     */
    public final void copyFrom(@NotNull ToolbarAction from) {
        setText2(from.getName());
        setDescription(from.getDescription());
        setMnemonicKey(from.getMnemonicKey());
        setDisplayedMnemonicIndex(from.getDisplayedMnemonicIndex());
        setAccelerator(from.getAccelerator());
    }

    @Override
    public synchronized void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
        // Synchronized to match AbstractAction's own listener registration.
        super.addPropertyChangeListener(listener);
        // Clean dead listeners
        PropertyChangeListener[] listeners = changeSupport.getPropertyChangeListeners();
        // Walks the array returned by getPropertyChangeListeners, so a listener can be removed
        // inside the loop. Each MenuFactory.ItemListener whose itemRef no longer yields an item is
        // dropped, so listeners for discarded menu items do not pile up.
        for (PropertyChangeListener pcl : listeners) {
            if (pcl instanceof MenuFactory.ItemListener) {
                MenuFactory.ItemListener apl = (MenuFactory.ItemListener) pcl;
                if (apl.itemRef.get() == null) {
                    changeSupport.removePropertyChangeListener(pcl);
                }
            }
        }
    }
}
