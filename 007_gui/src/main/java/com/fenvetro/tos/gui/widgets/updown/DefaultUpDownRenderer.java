/*
 * Renders up-down cell values right-aligned, optionally styled like an editable text field. In
 * that editor-like mode, if the look and feel defines TextField.backgroundTop, a custom label UI
 * paints a vertical gradient behind the text. configureCellRenderer installs that UI for each cell
 * and picks text-field colors from whether the cell is enabled and editable.
 */
package com.fenvetro.tos.gui.widgets.updown;

import com.fenvetro.tos.gui.widgets.table.RolloverConfigurableRenderer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.metal.MetalLabelUI;

public class DefaultUpDownRenderer
        extends RolloverConfigurableRenderer
        implements UpDownRenderer {
    private boolean like_editor;
    private LabelUI ui;
    /**
     * Set for each cell in configureCellRenderer and read by the gradient UI's paint.
     */
    private boolean is_editable;

    public DefaultUpDownRenderer() {
        this(false);
    }

    public DefaultUpDownRenderer(boolean like_editor) {
        this.like_editor = like_editor;
        setHorizontalAlignment(JTextField.RIGHT);

        // The gradient UI is only created here, so turning like_editor on later through
        // setLikeEditor leaves ui null and uses the plain text-field colors.
        if (like_editor
            && UIManager.getColor("TextField.backgroundTop") != null) {
            ui = new MetalLabelUI() {
                public void paint(Graphics g, JComponent c) {
                    if (!(c.isEnabled() && is_editable))
                        super.paint(g, c);
                    Color top = UIManager.getColor("TextField.backgroundTop");
                    Color bottom =
                            UIManager.getColor("TextField.backgroundBottom");
                    // The gradient runs from backgroundTop at y 0 to backgroundBottom at the
                    // component height and fills the whole component before the text is painted.
                    GradientPaint gradient =
                            new GradientPaint(0, 0, top, 0, c.getHeight(),
                                              bottom);
                    Graphics2D g2d = (Graphics2D)g;
                    g2d.setPaint(gradient);
                    g2d.fillRect(0, 0, c.getWidth(), c.getHeight());

                    super.paint(g, c);

                }

            };
        }

    }

    public boolean isLikeEditor() {
        return like_editor;
    }

    public void setLikeEditor(boolean like_editor) {
        this.like_editor = like_editor;
    }

    /**
     * The empty border replaces any border set by the superclass.
     */
    public void setValue(Object obj, boolean over) {
        super.setValue(obj, over);
        setBorder(BorderFactory.createEmptyBorder());
    }

    protected void configureCellRenderer(JTable table, Object value,
                                         boolean is_selected, boolean has_focus,
                                         boolean is_editable, int row,
                                         int column) {
        // Stored first so the gradient UI paints with this cell's editable state.
        this.is_editable = is_editable;
        super.configureCellRenderer(table, value, is_selected, has_focus,
                                    is_editable, row,
                                    column);
        // A 1-pixel bottom inset and a 2-pixel right inset keep right-aligned text off the cell
        // edge.
        setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 2));
        if (like_editor) {
            if (ui != null) {
                setUI(ui);
                // Enabled editable cells get the normal text color, and all others get the
                // disabled color. Only disabled or read-only cells get a new background.
                if (isEnabled() && is_editable)
                    setForeground(UIManager.getColor("TextField.foreground"));
                else
                    setForeground(UIManager.getColor("TextField.disabledForeground"));
                if (!isEnabled())
                    setBackground(UIManager.getColor("TextField.disabledBackground"));
                else if (!is_editable)
                    setBackground(UIManager.getColor("TextField.readOnlyBackground"));

            } else if (is_editable) {
                // Without the gradient UI, only editable cells get text-field colors; other cells
                // keep the colors the superclass set.
                setBackground(UIManager.getColor("TextField.background"));
                setForeground(UIManager.getColor("TextField.foreground"));
            }
        }
    }
}
