/*
 * Static helpers that place and open Swing popups on screen. showBottomPopupMenu and
 * getFixedLocation keep a popup menu inside the invoker's top-level container. Each setLocation
 * overload goes through getLocation, which places any component below and to the right of an
 * anchor rectangle and pulls it back when it would run off the bottom or right of the invoker's
 * screen. The other helpers select the first enabled item of a popup, switch a popup tree to
 * heavyweight rendering, and build a popup from a list in which null entries mark separators.
 */
package com.fenvetro.tos.gui.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

public class PopupHelperUtil {

    /**
     * A fixed 10x10 rectangle offset 3 pixels right and down, in the form of the anchor argument
     * that getLocation accepts.
     */
    public static final Rectangle DEFAULT_ANCHOR = new Rectangle(3, 3, 10, 10);

    private PopupHelperUtil() {
    }

    /**
     * A null event opens the menu with no invoker at (0, 0). Otherwise the event source, cast to
     * Component, becomes the invoker, and the click point, in that source's coordinates, becomes
     * the target.
     */
    public static void showBottomPopupMenu(MouseEvent me, JPopupMenu popup_menu) {
        if (me == null) {
            showBottomPopupMenu(null, 0, 0, popup_menu);
        } else {
            showBottomPopupMenu((Component) me.getSource(), me.getX(), me.getY(), popup_menu);
        }
    }

    /**
     * x and y are relative to the invoker. getFixedLocation turns them into a screen position, and
     * the menu takes that position before it becomes visible.
     */
    public static void showBottomPopupMenu(Component invoker, int x, int y, JPopupMenu popup_menu) {
        popup_menu.setInvoker(invoker);
        popup_menu.setLocation(getFixedLocation(invoker, new Point(x, y), popup_menu.getPreferredSize()));
        popup_menu.setVisible(true);
        popup_menu.requestFocus();
    }

    /**
     * Converts target from invoker coordinates to screen coordinates. It then moves the point so a
     * popup of pref_size fits inside the root container minus its insets, and also minus the root
     * pane's insets for Swing windows. Horizontally the point slides left by the overflow;
     * vertically it flips above by the full popup height. Neither step may move it past the root's
     * inner left or top edge. With a null invoker or no root, target comes back unconverted.
     */
    public static Point getFixedLocation(Component invoker, Point target, Dimension pref_size) {
        if (invoker == null)
            return target;
        // getLocationOnScreen throws for a component that is not showing, so the origin is used
        // instead and target is treated as already on screen.
        Point p = invoker.isShowing() ? invoker.getLocationOnScreen() : new Point(0, 0);
        int x = target.x + p.x;
        int y = target.y + p.y;
        Container root = (Container) SwingUtilities.getRoot(invoker);
        if (root == null)
            return target;
        Insets insets = root.getInsets();
        if (root instanceof RootPaneContainer) {
            Insets rootPaneInsets = ((RootPaneContainer) root).getRootPane().getInsets();
            insets.top += rootPaneInsets.top;
            insets.left += rootPaneInsets.left;
            insets.bottom += rootPaneInsets.bottom;
            insets.right += rootPaneInsets.right;
        }

        int x_right = x + pref_size.width;
        int x_min = root.getX() + insets.left;
        int x_max = root.getX() + root.getWidth() - insets.right;
        // Example: root at x 0, width 200, no insets. A point at screen x 110 with a 150-wide menu
        // gives x_right 260, so x becomes max(110 - 60, 0) = 50 and the menu ends at 200.
        if (x_right >= x_max || x < x_min) {
            x = Math.max(x - (x_right - x_max), root.getX() + insets.left);
        }

        int y_bottom = y + pref_size.height;
        int y_min = root.getY() + insets.top;
        int y_max = root.getY() + root.getHeight() - insets.bottom;
        // Example: root at y 0, height 260. Screen y 220 with an 80-high menu gives 300 >= 260, so
        // y becomes max(140, 0) = 140 and the menu opens above the point instead of below it.
        if (y_bottom >= y_max || y < y_min) {
            y = Math.max(y - pref_size.height, root.getY() + insets.top);
        }
        return new Point(x, y);
    }

    /**
     * Bottom edge of c's root, computed as the root's y plus its height.
     */
    public static int getHeightLimit(Component c) {
        Component root = SwingUtilities.getRoot(c);
        return root.getY() + root.getHeight();
    }

    /**
     * The anchor has zero width and the invoker's height, so getLocation puts the menu directly
     * under the invoker's left edge, or above the invoker when there is no room below.
     */
    public static void showPopupMenu(Component invoker, JPopupMenu menu) {
        menu.setInvoker(invoker);
        setLocation(invoker, new Rectangle(0, 0, 0, invoker.getHeight()), menu);
        menu.setVisible(true);
        menu.requestFocus();
    }

    /**
     * A null event leaves relative_to null, so getLocation centers target on the screen. Otherwise
     * the click point, as a zero-size anchor, puts target just below and right of the pointer.
     */
    public static void setLocation(MouseEvent me, Component target) {
        if (me == null) {
            setLocation(null, new Rectangle(0, 0), target);
        } else {
            setLocation(me.getComponent(), new Rectangle(me.getX(), me.getY(), 0, 0), target);
        }
    }

    /**
     * The anchor covers all of relative_to, so target lands off its bottom-right corner. A null
     * relative_to goes straight to the screen-center fallback.
     */
    public static void setLocation(Component relative_to, Component target) {
        if (relative_to != null) {
            setLocation(relative_to, new Rectangle(0, 0, relative_to.getWidth(), relative_to.getHeight()), target);
        } else {
            setLocation(null, null, target);
        }
    }

    public static Point getLocation(Component relative_to, Rectangle anchor, Component target) {
        // check also whether relative_to root component is also showing.
        Component root = SwingUtilities.getRoot(relative_to);
        Dimension target_size = target.getSize();
        // In each of these cases target is centered on the default screen using its current size,
        // and anchor is ignored. The >> 1 halves the free space, and the point stays in screen
        // coordinates.
        if (relative_to == null || !relative_to.isShowing() || root == null || !root.isShowing()) {
            // if not showing then goto center of default desktop screen
            Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
            return new Point((screen_size.width - target_size.width) >> 1, (screen_size.height - target_size.height) >> 1);
        }
        // Screen bounds and insets come from the device showing relative_to, so the edge checks
        // below use that monitor's size.
        GraphicsConfiguration gc = relative_to.getGraphicsConfiguration();
        Rectangle screen_bounds = gc.getBounds();
        Insets screen_insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        if (anchor == null) {
            anchor = new Rectangle(0, 0, relative_to.getWidth(), relative_to.getHeight());
        }
        Point target_point = anchor.getLocation();
        SwingUtilities.convertPointToScreen(target_point, relative_to);
        // Subtracts the absolute value of the screen origin from each coordinate, so the bottom
        // and right checks compare against the sizes in screen_bounds. The matching step after the
        // clamps adds the same amounts back.
        target_point.x += (screen_bounds.x > 0 ? -screen_bounds.x : screen_bounds.x);
        target_point.y += (screen_bounds.y > 0 ? -screen_bounds.y : screen_bounds.y);

        target_point.y += anchor.height;
        target_point.x += anchor.width;

        // Example: screen 1080 high with a 40-pixel bottom inset, anchor top at y 1000, anchor
        // height 20, target 100 high. The point is 1020, and 1120 >= 1040, so y drops by 20 + 100
        // to 900 and target sits above the anchor.
        if (target_point.y + target_size.height >= screen_bounds.height - screen_insets.bottom) {
            target_point.y -= anchor.height + target_size.height;
            if (target_point.y < screen_insets.top) {
                target_point.y = screen_insets.top;
            }
        }
        // A right overflow is not flipped; target is pushed left until it ends at the inner right
        // edge. The left edge is not clamped.
        if (target_point.x + target_size.width > screen_bounds.width - screen_insets.right) {
            target_point.x = screen_bounds.width - screen_insets.right - target_size.width;
        }
        // add gap between multi-desktops horizontally and vertically
        target_point.x -= (screen_bounds.x > 0 ? -screen_bounds.x : screen_bounds.x);
        target_point.y -= (screen_bounds.y > 0 ? -screen_bounds.y : screen_bounds.y);

        // A child component is positioned in its parent's coordinates, so the screen point is
        // converted. A Window, or a component with no parent, keeps screen coordinates.
        Container parent = target.getParent();
        if (parent != null && !(target instanceof Window)) {
            SwingUtilities.convertPointFromScreen(target_point, parent);
        }

        return target_point;
    }

    public static void setLocation(Component relative_to, Rectangle anchor, Component target) {
        target.setLocation(getLocation(relative_to, anchor, target));
    }

    /**
     * Selects the first enabled MenuElement child of menu in the shared MenuSelectionManager. If
     * menu is on the current path, the path is cut right after menu and the item is appended,
     * keeping the selected ancestors. If menu appears more than once, the last occurrence wins
     * because the loop does not stop. Otherwise the path is just menu and the item. With no
     * enabled item, nothing changes.
     */
    public static void selectFirstEnabledMenuItem(final JPopupMenu menu) {
        MenuElement enabled_element = null;
        for (int i = 0; i < menu.getComponentCount(); i++) {

            Component component = menu.getComponent(i);
            if (component instanceof MenuElement && component.isEnabled()) {
                enabled_element = (MenuElement) component;
                break;
            }
        }
        if (enabled_element != null) {
            MenuElement[] current_path = MenuSelectionManager.defaultManager().getSelectedPath();
            MenuElement[] new_path = null;
            for (int i = 0; i < current_path.length; i++) {
                if (current_path[i] == menu) {
                    // Example: path [bar, fileMenu, popup] with menu at index 2 gives a 4-slot
                    // path: the first 3 entries are copied and the item goes last.
                    new_path = new MenuElement[i + 2];
                    System.arraycopy(current_path, 0, new_path, 0, i + 1);
                    new_path[new_path.length - 1] = enabled_element;
                }
            }
            if (new_path == null) {
                new_path = new MenuElement[2];
                new_path[0] = menu;
                new_path[1] = enabled_element;
            }
            MenuSelectionManager.defaultManager().setSelectedPath(new_path);
        }
    }

    /**
     * Turns off lightweight rendering on popup and, by recursing into the popup of every JMenu
     * child, on all nested submenus. Children that are not menus are skipped.
     */
    public static void setLightWeightPopupDisabled(JPopupMenu popup) {
        popup.setLightWeightPopupEnabled(false);
        int size = popup.getComponentCount();
        for (int i = 0; i < size; i++) {
            Component c = popup.getComponent(i);
            if (c instanceof JMenu) {
                JPopupMenu childPopup = ((JMenu) c).getPopupMenu();
                if (childPopup != null) {
                    setLightWeightPopupDisabled(childPopup);
                }
            }
        }
    }

    /**
     * Null entries become separators, except before the first real item; consecutive or trailing
     * nulls each still add one. Example: [null, A, null, null, B] gives A, separator, separator,
     * B.
     */
    public static JPopupMenu createPopup(List<JMenuItem> items) {
        JPopupMenu popup = new JPopupMenu();
        boolean isFirstItem = true;
        for (JMenuItem item : items) {
            if (item == null) {
                if (!isFirstItem) {
                    popup.addSeparator();
                }
            } else {
                popup.add(item);
                isFirstItem = false;
            }
        }
        return popup;
    }
}
