/*
 * Combo drop-down popup that installs the suit popup menu UI and styles its list from the shared
 * scheme. The list gets the popup background, the menu item colors and a fixed row height taken
 * from the menu item size. The popup also holds an optional size scheme, and its setter announces
 * changes through a property change event.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.suit.ui.scheme.SchwabUIScheme;
import com.fenvetro.tos.ui.seahorselaf.commonui.combobox.AbstractSeahorseComboPopup;
import com.fenvetro.tos.ui.seahorselaf.commonui.dropdown.DropDownDrawerUtil;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.MenuItemColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.PopupColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.MenuItemSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.PopupMenuSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.FontSizeConverter;

import javax.swing.JComboBox;

import org.jetbrains.annotations.Nullable;

/**
 * Seahorse {@code ComboPopup}.
 */
public class SchwabSuitComboPopup extends AbstractSeahorseComboPopup {

    private final SchwabUIScheme uiScheme;
    private @Nullable PopupMenuSizeScheme sizeScheme;

    public SchwabSuitComboPopup(JComboBox<Object> combo) {
        super(combo);
        this.uiScheme = SchwabUIScheme.getInstance();
        setUI(new SchwabSuitPopupMenuUI());
        // Runs after uiScheme is assigned because updateList reads it; the superclass constructor
        // has already run by this point.
        updateList();
    }

    @Nullable
    public PopupMenuSizeScheme getSizeScheme() {
        return sizeScheme;
    }

    public void setSizeScheme(@Nullable PopupMenuSizeScheme sizeSchemeGetter) {
        PopupMenuSizeScheme old = this.sizeScheme;
        this.sizeScheme = sizeSchemeGetter;
        firePropertyChange("sizeSchemeGetter", old, sizeSchemeGetter);
    }

    protected void updateList() {
        // If no list exists yet, styling is skipped.
        if (list == null) {
            return;
        }

        // The scale scheme is the converter from font-size units to pixels for the row height.
        FontSizeConverter fontSizeConverter = uiScheme.getScaleScheme();
        PopupColorScheme popupColorScheme = uiScheme.getColorScheme().getPopupColorScheme();
        MenuItemColorScheme menuItemColorScheme = uiScheme.getColorScheme().getMenuItemColorScheme();
        MenuItemSizeScheme menuItemSizeScheme = uiScheme.getSizeScheme().getMenuItemSizeScheme();

        DropDownDrawerUtil.setupListColorScheme(list, popupColorScheme.getPopupBackground(),
                                                menuItemColorScheme);
        // A fixed cell height makes JList use this pixel height for every row instead of measuring
        // each rendered cell.
        list.setFixedCellHeight(fontSizeConverter.convertFontSizeToPixels(menuItemSizeScheme.getMenuItemHeight()));
    }
}
