/*
 * Builds flat, borderless Swing buttons that show an arrow icon and swap to a rollover version
 * under the mouse. Each factory starts from the protected constructor, which installs the narrow
 * right-arrow icons, then overrides or keeps them. The flat styling lives in updateUI, so Swing
 * applies it on construction and again after a look-and-feel change.
 */
package com.fenvetro.tos.gui.widgets;

import java.awt.Insets;

import javax.swing.JButton;

public class ArrowButton extends JButton {

    /**
     * Same as createButton(false): keeps the narrow right-arrow icons.
     */
    public static ArrowButton createButton() {
        return createButton(false);
    }
    public static ArrowButton createButton(String text) {
        // Text is set after the factory has sized the button.
        ArrowButton button = createButton();
        button.setText(text);
        return button;
    }
    /**
     * full_size picks the wider ArrowIcon instead of the narrow icon. Selected states reuse the
     * normal and rollover icons, so a selected button looks the same as an unselected one.
     */
    public static ArrowButton createButton(boolean full_size) {
        ArrowButton button = new ArrowButton();
        if (!full_size) {
            button.setIcon(NarrowRightArrowIcon.getIcon());
            button.setSelectedIcon(NarrowRightArrowIcon.getIcon());
            button.setRolloverIcon(NarrowRightArrowIcon.getRolloverIcon());
            button.setRolloverSelectedIcon(NarrowRightArrowIcon.getRolloverIcon());
        } else {
            button.setIcon(ArrowIcon.getIcon());
            button.setSelectedIcon(ArrowIcon.getIcon());
            button.setRolloverIcon(ArrowIcon.getRolloverIcon());
            button.setRolloverSelectedIcon(ArrowIcon.getRolloverIcon());
        }
        // Gives the button a usable size even when no layout manager sizes it, for example in a
        // null-layout container.
        button.setSize(button.getPreferredSize());
        return button;
    }
    public static ArrowButton createUpButton() {
        ArrowButton button = new ArrowButton();
        // Builds a new ArrowIcon for each state instead of reusing the cached right-pointing
        // icons, because those only point right.
        button.setIcon(new ArrowIcon(ArrowIcon.UP));
        button.setSelectedIcon(new ArrowIcon(ArrowIcon.UP));
        button.setRolloverIcon(new ArrowIcon(ArrowIcon.UP, true));
        button.setRolloverSelectedIcon(new ArrowIcon(ArrowIcon.UP, true));
        return button;
    }
    public static ArrowButton createDownButton() {
        ArrowButton button = new ArrowButton();
        button.setIcon(new ArrowIcon(ArrowIcon.DOWN));
        button.setSelectedIcon(new ArrowIcon(ArrowIcon.DOWN));
        button.setRolloverIcon(new ArrowIcon(ArrowIcon.DOWN, true));
        button.setRolloverSelectedIcon(new ArrowIcon(ArrowIcon.DOWN, true));
        return button;
    }

    /**
     * The default icons let a bare subclass instance show the narrow arrow without going through a
     * factory.
     */
    protected ArrowButton() {
        setIcon(NarrowRightArrowIcon.getIcon());
        setSelectedIcon(NarrowRightArrowIcon.getIcon());
        setRolloverIcon(NarrowRightArrowIcon.getRolloverIcon());
        setRolloverSelectedIcon(NarrowRightArrowIcon.getRolloverIcon());
    }

    @Override
    public void updateUI() {
        // Runs after super.updateUI so the look-and-feel defaults it installs are overwritten by
        // the flat style each time.
        super.updateUI();
        setMargin(new Insets(0, 0, 0, 0));
        setBorderPainted(false);
        setContentAreaFilled(false);
        setRolloverEnabled(true);
        setFocusPainted(false);
        putClientProperty("nogradient", Boolean.TRUE); // gradient removal
    }
}
