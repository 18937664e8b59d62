/*
 * Toggle button drawn beside its text as a right-pointing arrow when off and a down-pointing arrow
 * when on. DefaultUI, the delegate defined here, installs the arrow icons through
 * decorateButtonIcon according to the button's DisableMode. Any mode other than NONE keeps the
 * button permanently disabled, and the arrows then appear through the disabled icons.
 */
package com.fenvetro.tos.gui.widgets;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.IconUIResource;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.metal.MetalButtonUI;

public class ToggleArrowButton extends JToggleButton {

    private static final String UI_CLASS_ID = "ToggleArrowButtonUI";
    private final DisableMode disableMode;


    public ToggleArrowButton() {
        this(null);
    }

    public ToggleArrowButton(String text) {
        this(text, DisableMode.NONE);
    }

    /**
     * updateUI runs again here because the superclass constructor installs the UI while
     * disableMode is still null, and the icons would otherwise ignore the mode.
     */
    public ToggleArrowButton(String text, DisableMode disableMode) {
        super(text);
        this.disableMode = disableMode;
        super.setEnabled(getDisableMode() == DisableMode.NONE);
        updateUI();
    }

    public DisableMode getDisableMode() {
        return disableMode;
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b && getDisableMode() == DisableMode.NONE);
    }

    @Override
    public String getUIClassID() {
        return UI_CLASS_ID;
    }

    public static enum DisableMode {
        NONE, NO_ARROW, TRANSPARENT_ARROW
    }

    public static class DefaultUI extends MetalButtonUI {
        // shared instances
        protected static final DefaultUI SHARED_INSTANCE = new DefaultUI();

        /**
         * Every button shares the one stateless delegate.
         */
        public static ComponentUI createUI(JComponent c) {
            return SHARED_INSTANCE;
        }

        /**
         * Casts b to ToggleArrowButton, so this delegate works only on that class. The disabled
         * icons reuse the normal arrows, so a disabled button keeps its arrow instead of a greyed
         * copy.
         */
        public void installDefaults(AbstractButton b) {
            super.installDefaults(b);
            LookAndFeel.installProperty(b, "rolloverEnabled", true);
            LookAndFeel.installProperty(b, "contentAreaFilled", false);
            LookAndFeel.installProperty(b, "borderPainted", false);

            ToggleArrowButton arrowButton = (ToggleArrowButton) b;

            arrowButton.setIcon(decorateButtonIcon(arrowButton, new ArrowIcon(ArrowIcon.Direction.RIGHT)));
            arrowButton.setSelectedIcon(decorateButtonIcon(arrowButton, new ArrowIcon(ArrowIcon.Direction.DOWN)));

            arrowButton.setRolloverIcon(decorateButtonIcon(arrowButton, new ArrowIcon(ArrowIcon.Direction.RIGHT, true)));
            arrowButton.setRolloverSelectedIcon(decorateButtonIcon(arrowButton, new ArrowIcon(ArrowIcon.Direction.DOWN, true)));

            arrowButton.setDisabledIcon(arrowButton.getIcon());
            arrowButton.setDisabledSelectedIcon(arrowButton.getSelectedIcon());
        }

        /**
         * The icons are cleared before the superclass runs, so a newly installed UI starts without
         * the arrows.
         */
        public void uninstallDefaults(AbstractButton b) {
            b.setIcon(null);
            b.setSelectedIcon(null);

            b.setRolloverIcon(null);
            b.setRolloverSelectedIcon(null);

            b.setDisabledIcon(null);
            b.setDisabledSelectedIcon(null);

            super.uninstallDefaults(b);
        }

        /**
         * Always paints in the button's foreground colour, so the text is not greyed when the
         * button is disabled.
         */
        protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
            FontMetrics fm = b.getFontMetrics(g.getFont());

            g.setColor(b.getForeground());
            BasicGraphicsUtils.drawStringUnderlineCharAt(b, (Graphics2D) g, text, b.getDisplayedMnemonicIndex(),
                textRect.x, textRect.y + fm.getAscent());
        }

        /**
         * NO_ARROW yields null icons, so only the text shows. TRANSPARENT_ARROW keeps the arrow's
         * size but paints nothing, so the text sits where it would beside an arrow. IconUIResource
         * marks the result as supplied by the UI.
         */
        protected Icon decorateButtonIcon(ToggleArrowButton button, Icon icon) {
            if (button.getDisableMode() == DisableMode.NO_ARROW)
                return null;
            if (button.getDisableMode() == DisableMode.TRANSPARENT_ARROW)
                icon = createTransparentIcon(icon);
            else
                icon = new BufferedIcon(icon);
            return new IconUIResource(icon);
        }

        /**
         * Reports the wrapped icon's width and height but paints nothing.
         */
        protected static Icon createTransparentIcon(final Icon icon) {
            return new Icon() {
                @Override
                public void paintIcon(Component c, Graphics g, int x, int y) {
                }

                @Override
                public int getIconWidth() {
                    return icon.getIconWidth();
                }

                @Override
                public int getIconHeight() {
                    return icon.getIconHeight();
                }
            };
        }
    }
}
