/*
 * Builds a popup with a near-square grid of palette swatches above a "More..." button that opens a
 * full color chooser dialog. A swatch click goes through a wrapper listener that hides the popup
 * and then passes the palette and index to the caller's listener. The dialog path also hides the
 * popup first, but it reports a single color instead. Hiding clears the invoker. While the popup
 * shows, layout forces its parent and any separate popup window to the new preferred size.
 */
package com.fenvetro.tos.gui.widgets.colorpicker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class DefaultColorPickerPopupMenu extends JPopupMenu {
    private static final int INSET = 8;
    private static final int COLOR_BUTTON_INSET = 8;
    private static final String MORE_BUTTON_TEXT = "More...";
    private static final String COLOR_CHOOSER_CAPTION = "Select Color";

    /**
     * Starting value for the chooser dialog. A dialog result that is this very object is not
     * reported.
     */
    private final Color initialColor;

    public DefaultColorPickerPopupMenu(Color[] colorPalette, Color initialColor, final ColorPickerListener listener) {
        this.initialColor = initialColor;
        setLayout(new BorderLayout());
        ColorPickerListener paletteButtonListener = new ColorPickerListener() {

            @Override
            public void colorChanged(Color color) {
                setVisible(false);

                listener.colorChanged(color);
            }

            @Override
            public void colorChanged(Color[] currentColorPalette, int selectionIndex) {
                setVisible(false);

                listener.colorChanged(currentColorPalette, selectionIndex);
            }
        };
        // The top-inset offset is 0, so the swatch grid keeps the full 8-pixel border on all four
        // sides.
        add(createButtonsCellPanel(colorPalette, paletteButtonListener, 0), BorderLayout.CENTER);
        add(createMoreButtonPanel(listener), BorderLayout.SOUTH);
    }

    /**
     * The x given is where the popup's center should be. For example, with a preferred width of
     * 120 and x = 40, the left edge lands at -20 relative to the invoker.
     */
    @Override
    public void show(java.awt.Component invoker, int x, int y) {
        // Shift the popup by the half of its width
        super.show(invoker, x - (int)getPreferredSize().getWidth() / 2, y);
    }

    @Override
    public void setVisible(boolean b) {
        // Every hide path, including a swatch pick and the More button, passes through here and
        // drops the invoker reference.
        if (!b)
            setInvoker(null);
        super.setVisible(b);
    }

    private JComponent createMoreButtonPanel(final ColorPickerListener listener) {
        JButton button = new JButton(MORE_BUTTON_TEXT);

        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                Color newColor = JColorChooser.showDialog(getInvoker(), COLOR_CHOOSER_CAPTION, initialColor);
                // The chooser returns null when cancelled, so a cancelled dialog reports nothing.
                if (newColor != null && newColor != initialColor && listener != null)
                    listener.colorChanged(newColor);
            }
        });

        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.setBorder(new EmptyBorder(0, COLOR_BUTTON_INSET, COLOR_BUTTON_INSET, COLOR_BUTTON_INSET));
        buttonPanel.add(button, BorderLayout.CENTER);

        return buttonPanel;
    }

    private static JPanel createButtonsCellPanel(final Color[] colorPalette, final ColorPickerListener listener,
        int panelVertiInset)
    {
        // The palette must not be empty, because zero entries give 0 rows and the integer division
        // throws. With 10 colors this yields 4 rows and 2 columns. GridLayout lets a nonzero row
        // count win, so it widens to 3 columns to fit all 10 buttons.
        int rows = (int)Math.ceil(Math.sqrt(colorPalette.length));
        int cols = colorPalette.length / rows;

        JPanel panel = new JPanel(new GridLayout(rows, cols));

        final int cbInset = 8;

        int buttonSize = panel.getFontMetrics(panel.getFont()).getHeight();
        // The vertical inset argument is taken off the top border only.
        panel.setBorder(new EmptyBorder(cbInset - panelVertiInset, cbInset, cbInset, cbInset));

        // populate buttons
        for (int i = 0; i < colorPalette.length; i++) {
            // Copied into a final local so that each swatch listener captures its own index.
            final int index = i;

            JButton colorButton = new JButton();
            colorButton.setPreferredSize(new Dimension(buttonSize, buttonSize));
            colorButton.setBackground(colorPalette[i]);
            colorButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    listener.colorChanged(colorPalette, index);
                }
            });

            panel.add(colorButton);
        }

        return panel;
    }

    @Override
    public void doLayout() {
        // Pack this and owner window
        final Dimension newSize = getPreferredSize();

        // While showing, the popup resizes first, then its parent, then the popup's own window,
        // all before laying out its children.
        if (isVisible()) {
            // The popup is already visible so we should force the window resize first.
            setSize(newSize);

            if (getParent() != null)
                getParent().setSize(newSize);

            Component invoker = getInvoker();
            Window invokerWindow = invoker != null ? SwingUtilities.getWindowAncestor(getInvoker()) : null;
            Window popupWindow = SwingUtilities.getWindowAncestor(this);
            // Only a popup window separate from the invoker's is resized. Resizing the invoker's
            // window would resize the application frame.
            if (invokerWindow != popupWindow && popupWindow != null)
                popupWindow.setSize(newSize);
        }

        super.doLayout();

        if (getParent() != null) {
            // The parent is resized again after pending events, overriding any size set in the
            // meantime. The parent is read again because the popup may have been removed by then.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Container parent = getParent();
                    if (parent != null)
                        parent.setSize(newSize);

                }
            });
        }
    }
}
