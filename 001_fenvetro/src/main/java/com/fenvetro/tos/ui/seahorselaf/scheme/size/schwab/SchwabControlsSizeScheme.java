/*
 * Abstract holder for the size scheme of each control kind. A subclass constructor assigns the
 * protected fields and adds entries to the button map, and the getters simply return them. The
 * fields are not final and start as null, so any getter returns null if the subclass leaves that
 * field unset. Callers therefore depend on the subclass filling every slot before the scheme is
 * used.
 */
package com.fenvetro.tos.ui.seahorselaf.scheme.size.schwab;

import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ButtonSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ComboBoxSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.InsetsSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.LabelSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.MenuItemSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.PopupMenuSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ProgressBarSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.TextInputSizeScheme;

import java.util.EnumMap;
import java.util.Map;

/**
 * Sizes of the Schwab controls; subclasses set them.
 */
public abstract class SchwabControlsSizeScheme {

    /**
     * Keys for special button sizes that differ from the general button scheme; ICON is the only
     * constant.
     */
    public enum Button {ICON}

    protected ButtonSizeScheme buttonSizeScheme;
    /**
     * The EnumMap keeps one scheme per Button key; a second put for the same key replaces the
     * first.
     */
    protected final Map<Button, ButtonSizeScheme> buttonSizeSchemes = new EnumMap<>(Button.class);
    protected InsetsSizeScheme comboBoxInsideBorderInsets;
    protected ComboBoxSizeScheme comboBoxSizeScheme;
    protected LabelSizeScheme comboBoxRendererSizeScheme;
    protected LabelSizeScheme labelSizeScheme;
    protected MenuItemSizeScheme menuItemSizeScheme;
    protected PopupMenuSizeScheme popupMenuSizeScheme;
    protected ProgressBarSizeScheme progressBarSizeScheme;
    protected TextInputSizeScheme textInputSizeScheme;

    public ButtonSizeScheme getButtonSizeScheme() {
        return buttonSizeScheme;
    }

    /**
     * Returns null for a type with no entry, unlike the no-argument form, which returns the
     * general button scheme.
     */
    public ButtonSizeScheme getButtonSizeScheme(Button type) {
        return buttonSizeSchemes.get(type);
    }

    public InsetsSizeScheme getComboBoxInsideBorderInsets() {
        return comboBoxInsideBorderInsets;
    }

    public ComboBoxSizeScheme getComboBoxSizeScheme() {
        return comboBoxSizeScheme;
    }

    public LabelSizeScheme getComboBoxRendererSizeScheme() {
        return comboBoxRendererSizeScheme;
    }

    public LabelSizeScheme getLabelSizeScheme() {
        return labelSizeScheme;
    }

    public MenuItemSizeScheme getMenuItemSizeScheme() {
        return menuItemSizeScheme;
    }

    public PopupMenuSizeScheme getPopupMenuSizeScheme() {
        return popupMenuSizeScheme;
    }

    public ProgressBarSizeScheme getProgressBarSizeScheme() {
        return progressBarSizeScheme;
    }

    public TextInputSizeScheme getTextInputSizeScheme() {
        return textInputSizeScheme;
    }
}
