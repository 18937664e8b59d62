/*
 * Styles a custom list-cell component the way a default list renderer would.
 * processSelectionAndFocus copies the list's selection or normal colours onto the component and
 * sets a compound border. The outer part is the look-and-feel focus border, or a 1-pixel empty
 * margin when the cell lacks focus. The inner part adds 3 pixels of left padding.
 */
package com.fenvetro.tos.gui.widgets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * It's utility class for Custom components used in CustomListCellRenderer.
 * 
 */
public class CustomListCellRendererUtil {
    
    public static final int LEFT_BORDER = 3;
    
    public static final int BORDER_SIZE = 1;
    
    /**
     * Shared 1-pixel empty border for cells without focus.
     */
    public static final Border NO_FOCUS_BORDER = new EmptyBorder(BORDER_SIZE, BORDER_SIZE, BORDER_SIZE, BORDER_SIZE);
    
    public static final Border EMPTY_BORDER = new EmptyBorder(0, LEFT_BORDER, 0, 0);
    
    /**
     * Sets background, foreground and border on every call, because a renderer component is reused
     * across cells and would otherwise keep the previous cell's state.
     */
    public static void processSelectionAndFocus(JComponent control, boolean isSelected, JList list, boolean cellHasFocus) {
        if (isSelected) {
            control.setBackground(list.getSelectionBackground());
            control.setForeground(list.getSelectionForeground());
        } else {
            control.setBackground(list.getBackground());
            control.setForeground(list.getForeground());
        }
        
        CompoundBorder compoundBorder = createBorder(cellHasFocus, isSelected);
        control.setBorder(compoundBorder);
    }
    
    private static Border getOutSideBorder(boolean cellHasFocus, boolean isSelected) {
        Border border = null;
        // A focused, selected cell uses the selected-focus border when the look-and-feel defines
        // it. Otherwise it, like a focused unselected cell, uses the plain focus border.
        if (cellHasFocus) {
            if (isSelected) {
                border = UIManager.getBorder("List.focusSelectedCellHighlightBorder");
            }
            if (border == null) {
                border = UIManager.getBorder("List.focusCellHighlightBorder");
            }
        } else {
            border = NO_FOCUS_BORDER;
        }
        return border;
    }
    
    private static CompoundBorder createBorder(boolean cellHasFocus, boolean isSelected) {
        Border border = getOutSideBorder(cellHasFocus, isSelected);
        // EMPTY_BORDER is the inner border, so the 3-pixel text indent sits inside the focus
        // outline.
        return BorderFactory.createCompoundBorder(border, EMPTY_BORDER);
    }
}
