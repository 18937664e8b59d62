/*
 * Sets up Seahorse popup menus. installUI makes the menu non-opaque, sets the popup scheme's
 * background and the subclass's border, then lets the subclass adjust insets to that border. paint
 * has the subclass draw the background before BasicPopupMenuUI paints the rest.
 */
package com.fenvetro.tos.ui.seahorselaf.commonui.menu;

import com.fenvetro.tos.ui.seahorselaf.commonui.common.UIContext;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.PopupColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.PopupMenuSizeScheme;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.LookAndFeel;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicPopupMenuUI;

/**
 * Base UI of the Seahorse popup menus: the background of the popup color scheme, painted by the subclass,
 * and the border it makes.
 */
public abstract class AbstractSeahorsePopupMenuUI extends BasicPopupMenuUI {

    protected final UIContext uiContext;

    protected AbstractSeahorsePopupMenuUI(UIContext uiContext) {
        this.uiContext = uiContext;
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        LookAndFeel.installProperty(c, "opaque", Boolean.FALSE);
        // Background and border are set unconditionally, replacing any the application gave.
        c.setBackground(resolveColorScheme(c).getPopupBackground());
        c.setBorder(createBorder(c));
        // Runs after setBorder so the insets are adjusted against the new border.
        fixInsets((JPopupMenu) c);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // Background first, so the menu's children paint over it.
        paintBackground(g, c);
        super.paint(g, c);
    }

    protected abstract void paintBackground(Graphics g, JComponent c);

    protected abstract Border createBorder(JComponent c);

    protected abstract PopupColorScheme resolveColorScheme(JComponent component);

    protected abstract PopupMenuSizeScheme resolveSizeScheme(JComponent component);

    /**
     * Adjusts the popup's insets to its border.
     */
    protected abstract void fixInsets(JPopupMenu popup);
}
