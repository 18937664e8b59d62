/*
 * Combo box UI delegate that builds the suit combo's border, editor, renderer, arrow button and
 * popup from the shared scheme. The color scheme depends on error state. Any ErrorProne component
 * that reports an error gets the error colors, and every other component gets the default combo
 * colors. The size scheme is the suit combo's own override when one is set, otherwise the default.
 * It drives the editor's text size, the arrow gap and the custom preferred dimension. Scheme sizes
 * are font-size units that the context's font-size converter turns into pixels.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.suit.ui.ControlsUtil;
import com.fenvetro.suit.ui.scheme.SchwabUIScheme;
import com.fenvetro.tos.ui.seahorselaf.commonui.border.SchwabBorders;
import com.fenvetro.tos.ui.seahorselaf.commonui.combobox.AbstractSeahorseComboBoxUI;
import com.fenvetro.tos.ui.seahorselaf.commonui.schwab.SchwabComboBoxUtil;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.color.ComboBoxColorScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ButtonSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.ComboBoxSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.InsetsSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.control.size.TextInputSizeScheme;
import com.fenvetro.tos.ui.seahorselaf.scheme.scale.FontSizeConverter;
import com.fenvetro.tos.ui.seahorselaf.util.SeahorseUIUtil;
import com.fenvetro.tos.ui.seahorselaf.util.validator.ErrorProne;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Seahorse UI for {@code Combo Box}.
 */
public class SchwabSuitComboBoxUI extends AbstractSeahorseComboBoxUI {

    /**
     * Source of every default here and of the inside-border insets.
     */
    private final SchwabUIScheme uiScheme;

    public SchwabSuitComboBoxUI() {
        super(new SuitUIContext(SchwabUIScheme.getInstance()));
        this.uiScheme = SchwabUIScheme.getInstance();
    }

    @Override
    protected Border createBorder() {
        // Error state is read while the border is built, so the border reflects the combo's state
        // at that moment.
        ComboBoxColorScheme colorScheme = resolveColorScheme(comboBox);
        Border outsideBorder = SchwabBorders.createComboBoxBorder(uiContext.getFontSizeConverter(), colorScheme);
        Border insideBorder = createInsideBorder();
        // The outer border comes from the resolved color scheme, and the empty inner one adds the
        // scheme's padding inside it. The compound is a UIResource so a later UI install replaces
        // it.
        return new BorderUIResource.CompoundBorderUIResource(outsideBorder, insideBorder);
    }

    private Border createInsideBorder() {
        InsetsSizeScheme insets = uiScheme.getSizeScheme().getComboBoxInsideBorderInsets();
        FontSizeConverter fontSizeConverter = uiContext.getFontSizeConverter();
        // Each inset is converted on its own; if the converter maps 4 to 5 pixels, a top inset of
        // 4 becomes 5 pixels of padding.
        int top = fontSizeConverter.convertFontSizeToPixels(insets.getTopInset());
        int left = fontSizeConverter.convertFontSizeToPixels(insets.getLeftInset());
        int bottom = fontSizeConverter.convertFontSizeToPixels(insets.getBottomInset());
        int right = fontSizeConverter.convertFontSizeToPixels(insets.getRightInset());
        return BorderFactory.createEmptyBorder(top, left, bottom, right);
    }

    @Override
    protected ComboBoxEditor createEditor() {
        // The editor's text size follows the resolved combo size scheme, so a per-combo override
        // also applies to the editor created here.
        TextInputSizeScheme sizeScheme = resolveSizeScheme(comboBox).getEditorSizeScheme();
        SchwabSuitComboBoxEditor editor = new SchwabSuitComboBoxEditor.EditorUIResource();
        editor.getEditorComponent().setSizeScheme(sizeScheme);
        return editor;
    }

    @Override
    protected ListCellRenderer<Object> createRenderer() {
        return new SchwabSuitComboBoxRenderer.UIResource<>(getType(comboBox));
    }

    /**
     * Combos that are not suit combos render with the PRIMARY_BLUE colors.
     */
    private static SchwabSuitComboBox.Type getType(JComboBox<?> comboBox) {
        if (comboBox instanceof SchwabSuitComboBox) {
            return ((SchwabSuitComboBox<?>) comboBox).getType();
        }
        // default type
        return SchwabSuitComboBox.Type.PRIMARY_BLUE;
    }

    @Override
    protected JButton createArrowButton() {
        // The COMBOBOX_ARROW_ICON type selects the combo arrow colors and the combo icon font. The
        // false argument is the same flag that holdArrowButtonPressed passes as isPressed.
        SchwabSuitIconButton button = new SchwabSuitIconButton(SchwabSuitButton.Type.COMBOBOX_ARROW_ICON,
                SchwabComboBoxUtil.getArrowIcon(false));
        // The empty border replaces the button's own border, so the arrow adds no frame inside the
        // combo border.
        button.setBorder(BorderFactory.createEmptyBorder());
        return button;
    }

    @Override
    protected void holdArrowButtonPressed(boolean isPressed) {
        // Swaps the arrow glyph while the button is held, according to the pressed flag.
        SchwabComboBoxUtil.updateArrowIcon(arrowButton, isPressed);
    }

    @Override
    protected ComboPopup createPopup() {
        return new SchwabSuitComboPopup(comboBox);
    }

    @Override
    protected Color getComboBoxBackground() {
        // Disabled combos take the disabled background instead of the inherited one.
        if (comboBox.isEnabled()) {
            return super.getComboBoxBackground();
        } else {
            return getComboBoxDisabledBackground();
        }
    }

    @Override
    protected Font getDefaultFont() {
        // Combo text uses the plain style of the scheme font, independent of the button font
        // style.
        return ControlsUtil.getFont(uiScheme, Font.PLAIN);
    }

    @Override
    protected ComboBoxColorScheme getDefaultColorScheme() {
        return uiScheme.getColorScheme().getComboBoxColorScheme();
    }

    @Override
    protected ComboBoxSizeScheme getDefaultSizeScheme() {
        return uiScheme.getSizeScheme().getComboBoxSizeScheme();
    }

    @Override
    protected void applyFontSettings(JComponent j) {
        SeahorseUIUtil.installFont(j, getDefaultFont());
    }

    @Override
    protected void applyColorScheme() {
        // Delegates to updateBorder. In this class the resolved color scheme is consumed in
        // createBorder.
        updateBorder();
    }

    @Override
    protected ComboBoxColorScheme resolveColorScheme(JComponent component) {
        // Any ErrorProne component qualifies, not only suit combos; one not in error, or not
        // ErrorProne at all, gets the default colors.
        if (component instanceof ErrorProne) {
            if (((ErrorProne) component).isErrorState()) {
                return uiScheme.getColorScheme().getComboBoxErrorColorScheme();
            }
        }
        return getDefaultColorScheme();
    }

    @Override
    protected ComboBoxSizeScheme resolveSizeScheme(JComponent component) {
        if (component instanceof SchwabSuitComboBox) {
            SchwabSuitComboBox<?> suitComboBox = (SchwabSuitComboBox<?>) component;
            ComboBoxSizeScheme sizeScheme = suitComboBox.getSizeScheme();
            if (sizeScheme != null) return sizeScheme;
        }
        return getDefaultSizeScheme();
    }

    @Override
    protected ButtonSizeScheme resolveButtonSizeScheme() {
        return uiScheme.getSizeScheme().getButtonSizeScheme();
    }

    @Override
    protected int getButtonGap() {
        // The gap comes from the resolved size scheme. A null gap falls back to the inherited
        // default before conversion to pixels.
        ComboBoxSizeScheme sizeScheme = resolveSizeScheme(comboBox);
        Float buttonGap = sizeScheme.getArrowButtonGap();
        if (buttonGap == null) buttonGap = getDefaultArrowButtonGap();
        return uiContext.getFontSizeConverter().convertFontSizeToPixels(buttonGap);
    }

    @Override
    protected Dimension getCustomSizeSchemeDimension(Dimension defaultDimension) {
        // Only suit combos get a custom size; any other combo keeps the default dimension.
        if (comboBox instanceof SchwabSuitComboBox) {
            SchwabSuitComboBox<?> suitComboBox = (SchwabSuitComboBox) comboBox;
            ComboBoxSizeScheme comboBoxSizeScheme = suitComboBox.getSizeScheme();
            if (comboBoxSizeScheme == null) comboBoxSizeScheme = getDefaultSizeScheme();

            TextInputSizeScheme editorSizeScheme = comboBoxSizeScheme.getEditorSizeScheme();
            ButtonSizeScheme arrowButtonSizeScheme = comboBoxSizeScheme.getArrowButtonSizeScheme();
            // Height needs both the editor and arrow sizes, so if either is null the default
            // dimension is returned unchanged. Otherwise the width is derived from the default
            // width.
            if (editorSizeScheme != null && arrowButtonSizeScheme != null) {
                int width = getWidthFromSizeScheme(editorSizeScheme, defaultDimension.width);
                int height = getHeightFromSizeScheme(editorSizeScheme, arrowButtonSizeScheme);
                return new Dimension(width, height);
            }
        }
        return defaultDimension;
    }
}
