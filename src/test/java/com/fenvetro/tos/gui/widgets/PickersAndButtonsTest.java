/*
 * Tests widgets on real, shown frames: the colour picker button and its palette popup, the split
 * button with its arrow and menu, a pseudo-logarithmic slider, and a few icon, toggle and
 * text-field widgets. show places a component in a visible frame and waits until it is showing, so
 * popups have a place on screen. Every window is disposed after each test. Clicks go through
 * doClick on the event thread, and popups are found by searching the showing windows for a visible
 * JPopupMenu.
 */
package com.fenvetro.tos.gui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenvetro.tos.gui.Swing;
import com.fenvetro.tos.gui.util.IconButton;
import com.fenvetro.tos.gui.widgets.colorpicker.ColorPickerButton;
import com.fenvetro.tos.gui.widgets.colorpicker.ColorPickerListenerAdapter;
import com.fenvetro.tos.gui.widgets.colorpicker.ColorPickers;
import com.fenvetro.tos.gui.widgets.ui.LogarithmicSliderUI;

/** Colour picker, split button, pseudo-logarithmic slider, icons and buttons. */
class PickersAndButtonsTest {

    @BeforeAll
    static void callerDefaults() {
        // Installs the caller's UI defaults, from which the icon keys used below are read.
        Swing.init();
    }

    @AfterEach
    void closeWindows() throws Exception {
        Swing.disposeWindows();
    }

    /**
     * Adds the component to a new 640 by 200 frame and shows it on the event thread, then waits
     * from the test thread until the component is showing.
     */
    private static <T extends JComponent> T show(T component) throws Exception {
        Swing.edt(() -> {
            JFrame frame = new JFrame();
            frame.add(component);
            frame.setSize(640, 200);
            frame.setVisible(true);
        });
        Swing.waitFor("the window", component::isShowing);
        return component;
    }

    @Test
    void aPaletteColourChosenInThePopupBecomesTheButtonsColour() throws Exception {
        AtomicReference<Color> chosen = new AtomicReference<>();
        // Four palette colours with red selected at first; the adapter records only colorChanged.
        JButton button = show(Swing.call(() -> ColorPickers.createColorPickerButton(
            new Color[]{Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE}, Color.RED, new ColorPickerListenerAdapter() {
                @Override
                public void colorChanged(Color color) {
                    chosen.set(color);
                }
            })));

        Swing.edt(button::doClick);
        // The palette opens as a popup menu in a showing window, and its colour buttons are told
        // apart by their background.
        JPopupMenu popup = Swing.findInWindows(JPopupMenu.class, JPopupMenu::isVisible);
        JButton blue = Swing.find(popup, JButton.class, b -> Color.BLUE.equals(b.getBackground()));
        Swing.edt(blue::doClick);

        assertEquals(Color.BLUE, chosen.get());
        assertEquals(Color.BLUE, ((ColorPickerButton) button).getColor());
        // Choosing a colour also closes the popup.
        assertFalse(popup.isVisible());
    }

    @Test
    void theSplitButtonRunsItsMainActionAndOffersTheOthersInItsPopup() throws Exception {
        List<String> ran = new ArrayList<>();
        // Each action appends its own name to ran, so the list records which actions ran and in
        // what order.
        Action buy = action("Buy", ran), limit = action("Buy Limit", ran), stop = action("Buy Stop", ran);
        SplitButton split = show(Swing.call(() -> new SplitButton(buy, limit, stop)));

        // The main button carries the first action's name and runs that action.
        Swing.edt(Swing.find(split, JButton.class, b -> "Buy".equals(b.getText()))::doClick);
        // The arrow opens a popup that lists all three actions in order, the main one included.
        Swing.edt(Swing.find(split, BasicArrowButton.class, b -> true)::doClick);
        assertTrue(split.isPopupVisible());
        JPopupMenu popup = Swing.findInWindows(JPopupMenu.class, JPopupMenu::isVisible);
        assertEquals(Arrays.asList("Buy", "Buy Limit", "Buy Stop"), Arrays.asList(
            ((JMenuItem) popup.getComponent(0)).getText(), ((JMenuItem) popup.getComponent(1)).getText(),
            ((JMenuItem) popup.getComponent(2)).getText()));
        // Item 1 is Buy Limit, so ran ends as Buy followed by Buy Limit.
        Swing.edt(((JMenuItem) popup.getComponent(1))::doClick);
        assertEquals(Arrays.asList("Buy", "Buy Limit"), ran);

        Swing.edt(() -> split.setEnabled(false));
        // Disabling the split button disables its main button as well.
        assertFalse(Swing.find(split, JButton.class, b -> "Buy".equals(b.getText())).isEnabled());
    }

    private static Action action(String name, List<String> ran) {
        return new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
                ran.add(name);
            }
        };
    }

    /**
     * Covers 1 to 1000 with plain int values, so both conversions return their argument unchanged.
     */
    static class QuantitySlider extends PseudoLogarithmicSlider<Integer> {
        QuantitySlider() {
            super(1, 1000);
        }

        protected int convertValueToInt(Integer value) {
            return value;
        }

        protected Integer convertIntToValue(int value) {
            return value;
        }
    }

    @Test
    void theSliderStepsFromLabelToLabelOnAScaleOfDecades() throws Exception {
        QuantitySlider slider = show(Swing.call(QuantitySlider::new));
        LogarithmicSliderUI<?> ui = (LogarithmicSliderUI<?>) slider.getUI();
        // The labels follow 1, 2, 3 and 5 in each decade, up to the maximum.
        assertEquals(Arrays.asList(1, 2, 3, 5, 10, 20, 30, 50, 100, 200, 300, 500, 1000), slider.getLabels());

        Swing.edt(() -> slider.setValue(Integer.valueOf(30)));
        // One unit step moves to the next label, so 30 goes to 50, and a step back returns it to
        // 30.
        Swing.edt(() -> ui.scrollByUnit(1));
        assertEquals(50, slider.getCurrentValue());
        Swing.edt(() -> ui.scrollByUnit(-1));
        assertEquals(30, slider.getCurrentValue());
        Swing.edt(() -> slider.setValue(Integer.valueOf(5000))); // out of range: refused
        assertEquals(30, slider.getCurrentValue());

        // Waits until the maximum has a positive position, meaning the track has been laid out.
        Swing.waitFor("the slider's track", () -> ui.xPositionForValue(1000) > 0);
        int decade1 = ui.xPositionForValue(10) - ui.xPositionForValue(1);
        int decade2 = ui.xPositionForValue(100) - ui.xPositionForValue(10);
        // Each decade gets the same width within one pixel of rounding: 1 to 10 takes as much
        // track as 10 to 100, which is what makes the scale logarithmic.
        assertTrue(decade1 > 0 && Math.abs(decade1 - decade2) <= 1, decade1 + " " + decade2);
    }

    @Test
    void iconsButtonsAndTheUpperCaseField() throws Exception {
        // The constructor takes UIManager keys, and the button's icons are the same objects the
        // defaults hold.
        IconButton previous = Swing.call(() -> new IconButton("prevIcon", "prevIcon_over", null));
        assertSame(UIManager.getIcon("prevIcon"), previous.getIcon());
        assertSame(UIManager.getIcon("prevIcon_over"), previous.getRolloverIcon());

        ToggleArrowButton toggle = Swing.call(() -> new ToggleArrowButton("Orders"));
        BufferedImage image = Swing.call(() -> {
            // Sized to its preferred size and painted into an ARGB image on the event thread, so
            // no window is needed.
            toggle.setSize(toggle.getPreferredSize());
            BufferedImage img = new BufferedImage(toggle.getWidth(), toggle.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            toggle.paint(g); // the text is drawn through the public JDK form
            g.dispose();
            return img;
        });
        // Counts painted pixels to the right of the icon and gap, where the text goes, so text
        // that was not drawn gives 0.
        assertTrue(countPainted(image, toggle.getIcon().getIconWidth() + toggle.getIconTextGap(), image.getWidth()) > 0);

        JUpperCaseTextField symbol = Swing.call(() -> new JUpperCaseTextField(8));
        // Lower-case input is stored in upper case.
        Swing.edt(() -> symbol.setText("ibm"));
        assertEquals("IBM", symbol.getText());
    }

    /**
     * Counts pixels with a non-zero alpha byte in columns fromX up to, but not including, toX. The
     * image starts fully transparent, so every counted pixel was painted.
     */
    private static int countPainted(BufferedImage image, int fromX, int toX) {
        int count = 0;
        for (int x = fromX; x < toX; x++)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getRGB(x, y) >>> 24) != 0)
                    count++;
        return count;
    }
}
