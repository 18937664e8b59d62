package com.fenvetro.tos.gui.util;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class IconButtonFactory {

	/**
	 * Return a button with the specified icon, rollover icon
	 * and the specified listener, button will be without border.
	 * Sample:
	 * <code>
	 *   IconButtonFactory.createIconButton("SmallButton.icon", "SmallButton.rolloverIcon", new ActionListener() {
	 *       public void actionPerformed(ActionEvent e) {
	 *          // add your code
	 *       }});
	 * </code>
	 *
	 * @param iconName name of the icon in UIManager
	 * @param rolloverIconName name of the rollover icon in UIManager
	 * @param listener action listener
	 * @see IconButton
	 */
	public static JButton createIconButton(String iconName, String rolloverIconName, ActionListener listener) {
		return new IconButton(iconName, rolloverIconName, listener);
	}

	public static JButton createIconButton(String iconName, String rolloverIconName, String disabledIconName, ActionListener listener) {
		return new IconButton(iconName, rolloverIconName, disabledIconName, listener);
	}
    
	public static JButton createIconButton(Icon icon, Icon rolloverIcon, Icon disabledIcon, ActionListener listener) {
		return new IconButton(icon, rolloverIcon, disabledIcon, listener);
	}
    
	/**
     * Creates new JButton with rollover effect and a regular icon.
     * 
     * @param icon Icon
     * @return JButton
     */
    public static JButton createRolloverIconButton(Icon icon) {
        return createRolloverIconButton(icon, 2f);
    }
    
    /**
     * Creates new JButton with rollover effect and a regular icon.
     * 
     * @param icon Icon
     * @return JButton
     */
    public static JButton createRolloverIconButton(Icon icon, float factor) {
    	JButton button = new JButton(icon);
    	button.setRolloverIcon(createRolloverIcon(icon, factor));
    	// No margin, so the button is sized to the icon.
    	button.setMargin(new Insets(0,0,0,0));
    	// Clicking the button does not take keyboard focus away from other components.
    	button.setFocusable(false);
    	button.setDisabledIcon(createDisabledIcon(icon));
    	return button;
    }
    
	/**
     * Create a rollover icon for the specified icon.
     * 
     * @param icon Icon
     * @return Icon
     */
    private static Icon createRolloverIcon(Icon icon, float factor) {
    	// ARGB keeps the icon's transparency; BufferedImage throws IllegalArgumentException if the
    	// icon's width or height is zero or less.
    	BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        icon.paintIcon(null, g2d, 0, 0);
        g2d.dispose();
        
        // do brightness
        float[] kernel = { factor };
        // The 1x1 kernel multiplies each pixel's channel values by factor, so at the default 2 a
        // value of 100 becomes 200; a factor below 1 darkens instead.
        BufferedImageOp bright = new ConvolveOp(new Kernel(1, 1, kernel));
        BufferedImage rollover = bright.filter(img, null);

        return new ImageIcon(rollover);
    }
    
    /**
     * Create a disabled icon for the specified icon.
     * 
     * @param icon Icon
     * @return Icon
     */
    private static Icon createDisabledIcon(Icon icon) {
        BufferedImage img = new BufferedImage(
                icon.getIconWidth(),
                icon.getIconHeight(), 
                BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g2d = img.createGraphics();
        icon.paintIcon(null, g2d, 0, 0);
        g2d.dispose();
        return new ImageIcon(img);
    }
        
    /**
     * Only static factory methods; no instances.
     */
    private IconButtonFactory() {}
}
