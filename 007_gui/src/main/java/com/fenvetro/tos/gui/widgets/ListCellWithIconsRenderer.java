/*
 * Renders list cells as a panel with an optional fixed icon on the left and a label whose text is
 * followed by a per-value icon chosen by subclasses. It also tells which icon a mouse event falls
 * on. The same panel is reused for every cell. The hit tests rebuild the geometry from the left
 * icon width, the text width and the gap, so they must match the layout set up in the constructor.
 */
package com.fenvetro.tos.gui.widgets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

public abstract class ListCellWithIconsRenderer<E> extends JPanel implements ListCellRenderer<E> {
    protected JLabel label = new JLabel();
    private int borderSize;
    protected final int leftIconWidth;

    private static final int GAP = 5;

    protected ListCellWithIconsRenderer(Icon leftIcon, int borderSize) {
        this.borderSize = borderSize;

        JLabel iL = new JLabel();

        if (leftIcon != null) {
            iL.setIcon(leftIcon);
            // The stored width adds GAP to match the BorderLayout horizontal gap between the icon
            // and the label, so a 16-pixel icon gives 21.
            leftIconWidth = leftIcon.getIconWidth() + GAP;
        } else {
            leftIconWidth = 0;
        }

        BorderLayout layout = new BorderLayout(GAP, GAP);
        setLayout(layout);

        if (leftIcon != null) {
            add(iL, BorderLayout.BEFORE_LINE_BEGINS);
        }

        add(label, BorderLayout.CENTER);

        // Putting the text left of the icon places the right icon after the text, which
        // isRightIconArea assumes when it measures.
        setHorizontalTextPosition(SwingConstants.LEFT);
    }

    public void setHorizontalTextPosition(int horizontalTextPosition) {
        label.setHorizontalTextPosition(horizontalTextPosition);
    }

    protected abstract Icon getRightIcon(Object value);

    @Override
    public Component getListCellRendererComponent(JList<? extends E> list, E value, int index, boolean isSelected, boolean cellHasFocus) {
        // A null value throws NullPointerException here.
        String entity = value.toString();
        label.setText(entity);

        label.setIcon(getRightIcon(value));
        label.setFont(list.getFont());

        CustomListCellRendererUtil.processSelectionAndFocus(this, isSelected, list, cellHasFocus);
        // Reads the foreground after the helper call so the label follows the selection colours
        // that call sets.
        label.setForeground(getForeground());

        return this;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = label.getPreferredSize();
        // Only the label is measured, plus borderSize on each side: a label of 80 by 16 with
        // borderSize 2 gives 84 by 20.
        return new Dimension(size.width + 2 * borderSize, size.height + 2 * borderSize);
    }

    public static int getIndexOnPoint(JList list, Point point) {
        int index = list.locationToIndex(point);

        if (index == -1) {
            return -1;
        }

        // locationToIndex returns the nearest cell even for a point below the last row, so the
        // bounds check turns such points into -1.
        return list.getCellBounds(index, index).contains(point) ? index : -1;
    }

    public boolean isLeftIconArea(MouseEvent e) {
        int x = e.getPoint().x;
        return x < leftIconWidth;
    }

    private static int getTextWidth(JList list, int index) {
        Object value = list.getModel().getElementAt(index);
        return list.getFontMetrics(list.getFont()).stringWidth(value.toString());
    }

    public boolean isRightIconArea(MouseEvent e, JList list) {
        int x = e.getPoint().x;
        final int index = getIndexOnPoint((JList) e.getSource(), e.getPoint());
        if (index == -1) {
            return false;
        }
        final Object value = list.getModel().getElementAt(index);
        Icon rightIcon = getRightIcon(value);
        if (rightIcon == null) {
            return false;
        }

        label.setIcon(rightIcon);

        final int widthText;
        if (label.getHorizontalTextPosition() == SwingConstants.LEFT) {
            widthText = getTextWidth(list, index) + GAP * 2;
        } else {
            widthText = GAP;
        }

        final int rightIconWidth = rightIcon.getIconWidth();
        // Example: a left width of 21, text 40 wide placed on the left giving 50, and an icon 12
        // wide make any x from 71 to 83 inclusive a hit.
        return leftIconWidth + widthText <= x && x <= leftIconWidth + widthText + rightIconWidth;
    }
}
