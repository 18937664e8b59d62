/*
 * Small Swing helpers that force layout or repaint of a component, plus a function giving the
 * decimal order of magnitude of a number.
 */
package com.fenvetro.tos.gui.util;

import java.awt.Component;

import javax.swing.JComponent;

public class UIUtil {
    private UIUtil() {}

    public static void trueLayout(Component component) {
        // Marking the component invalid first makes validate lay it out again even if it was
        // already valid.
        component.invalidate();
        component.validate();
    }

    public static void trueRepaint(Component component) {
        if (component instanceof JComponent)
            ((JComponent)component).revalidate();
        component.repaint();
    }

    public static int getDegree(double number) {
        int i = 0;
        number = Math.abs(number);
        if ((number == 0) || Double.isNaN(number) || Double.isInfinite(number))
            return 0;
        // Steps up, then down, to floor(log10): 1234 gives 3 and 0.05 gives -2.
        while(Math.abs(number) >= Math.pow(10, i+1)) //NOSONAR
            i++;
        while(Math.abs(number) < Math.pow(10, i)) //NOSONAR
            i--;        
        return i;
    }

}
