/*
 * Shows the current color as the background of a square button. A click opens a palette popup from
 * ColorPickers just below the button's center. The popup reports picks to a local listener. That
 * listener first repaints the button with the chosen color and then passes the same callback on to
 * the optional outer listener. So the button already shows the pick when outside code runs.
 */
package com.fenvetro.tos.gui.widgets.colorpicker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * Button with color chooser logics. You should avoid instantiating it and prefer using
 * {@link ColorPickers#createColorPickerButton(Color[], java.awt.Color, ColorPickerListener)} method instead.
 * <p>This button should correspond to {@link ColorPickerButton} interface.</p>
 *
 * @see DefaultColorPickerPopupMenu
 * @see ColorPickerButton
 *
 */
public class DefaultColorPickerButton extends JButton implements ColorPickerButton {

    /**
     * Optional outer listener. When it is null, a pick only updates the button.
     */
    protected final ColorPickerListener listener;

    protected Color color;

    public DefaultColorPickerButton(Color[] colorPalette, Color initialColor, ColorPickerListener listener) {
        // setColor only stores the color and sets the background, so it can run before the
        // listener field is assigned.
        setColor(initialColor);

        // Width and height both equal the font's line height, so the button stays square and
        // scales with the font.
        int buttonSize = getFontMetrics(getFont()).getHeight();
        setPreferredSize(new Dimension(buttonSize, buttonSize));
        this.listener = listener;
        addActionListener(new ColorButtonActionListener(colorPalette));
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
        setBackground(color);
    }

    private class ColorButtonActionListener implements ActionListener {

        private final Color[] colorPalette;

        private ColorButtonActionListener(Color[] colorPalette) {
            this.colorPalette = colorPalette;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // This listener is rebuilt on every click. The palette callback keeps the palette and
            // index when passing them on, so callers can still tell which entry was chosen.
            ColorPickerListener colorListener = new ColorPickerListener()
            {
                @Override
                public void colorChanged(java.awt.Color color) {
                    DefaultColorPickerButton.this.setColor(color);

                    if (DefaultColorPickerButton.this.listener != null) {
                        DefaultColorPickerButton.this.listener.colorChanged(color);
                    }
                }

                @Override
                public void colorChanged(Color[] colorPalette, int selectionIndex) {
                    DefaultColorPickerButton.this.setColor(colorPalette[selectionIndex]);

                    if (DefaultColorPickerButton.this.listener != null) {
                        DefaultColorPickerButton.this.listener.colorChanged(colorPalette, selectionIndex);
                    }
                }
            };
            // A new popup is built on each click, starting from the button's current color rather
            // than the constructor's initial color.
            JPopupMenu popupMenu = ColorPickers.createColorPickerPopup(colorPalette, DefaultColorPickerButton.this.color, colorListener);
            // Anchored at the horizontal middle of the button's bottom edge, so the popup opens
            // directly below the button.
            popupMenu.show(DefaultColorPickerButton.this, DefaultColorPickerButton.this.getWidth() / 2, DefaultColorPickerButton.this.getHeight());
        }
    }
}
