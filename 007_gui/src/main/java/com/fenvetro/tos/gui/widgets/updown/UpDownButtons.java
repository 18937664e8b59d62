/*
 * A narrow panel of an up and a down arrow button that turns presses into ActionEvents for
 * registered listeners. A press fires one ADJUSTING_EVENT at once and starts a Swing timer. After
 * one second, the timer fires another ADJUSTING_EVENT every 200 ms while the button is held.
 * Release or disabling stops the timer and fires a REPEAT_COUNT_EVENT whose modifiers carry how
 * many adjusting events were sent. Buttons are gradient-painted when UI defaults define
 * ArrowButton.foreground; otherwise a look-and-feel ScrollButton class found by name is tried, and
 * plain BasicArrowButton is the last resort.
 */
package com.fenvetro.tos.gui.widgets.updown;

import com.fenvetro.tos.gui.widgets.EnhancedGridBagLayout;
import com.fenvetro.tos.gui.widgets.FocusEventAggregator;
import com.fenvetro.util.LRUCache;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.basic.BasicArrowButton;

public class UpDownButtons extends JPanel implements ActionListener, ChangeListener {
	public static final String UP_ACTION_COMMAND = "UpDownButtons.Up";
	public static final String DOWN_ACTION_COMMAND = "UpDownButtons.Down";

	/**
	 * Event ids that let listeners tell a single step from the end-of-press summary.
	 */
	public static final int ADJUSTING_EVENT = 0;
	public static final int REPEAT_COUNT_EVENT = 1;
	public static final int COMPONENT_WIDTH = 12;

	private JButton up_button;
	private JButton down_button;
	private boolean up_pressed = false;
	private boolean down_pressed = false;
	private Timer clicking_timer;
	/**
	 * current_action and repeat_count are reset by stateChanged on each press, and read and
	 * advanced by the timer callback.
	 */
	private String current_action = UP_ACTION_COMMAND;
	private EventListenerList listener_list = new EventListenerList();
	private int repeat_count = 1;

	public UpDownButtons() {
		// The panel is the timer's listener, so each tick arrives in actionPerformed.
		clicking_timer = new Timer(200, this);
		clicking_timer.setInitialDelay(1000);

		Class c = getCustomClass();
        try {
            if (c != null) {
                // The look-and-feel class must offer a (direction, size, boolean) constructor. Any
                // reflective failure, including a class that is not a BasicArrowButton, falls
                // through to the defaults below.
                Constructor cc = c.getConstructor(new Class[]{int.class, int.class, boolean.class});
                up_button = (BasicArrowButton) cc.newInstance(new Object[]{Integer.valueOf(BasicArrowButton.NORTH), Integer.valueOf(10), Boolean.FALSE});
                down_button = (BasicArrowButton) cc.newInstance(new Object[]{Integer.valueOf(BasicArrowButton.SOUTH), Integer.valueOf(10), Boolean.FALSE});
            }
        } catch (Exception e) {
            // fall back to the default arrow buttons below
        }
        // This runs after the reflective attempt, so when ArrowButton.foreground is defined, the
        // gradient buttons replace any custom ones.
        if (UIManager.getColor("ArrowButton.foreground") != null) {
            up_button = new GradientArrowButton(BasicArrowButton.NORTH);
            down_button = new GradientArrowButton(BasicArrowButton.SOUTH);
            setBorder(BorderFactory.createEmptyBorder());
        }
        if (up_button == null) {
			up_button = new BasicArrowButton(BasicArrowButton.NORTH);
        }
        if (down_button == null) {
			down_button = new BasicArrowButton(BasicArrowButton.SOUTH);
        }

		// Height comes from the Table.rowHeight UI default; width stays at COMPONENT_WIDTH.
		int row_height = UIManager.getInt("Table.rowHeight");
		setMinimumSize(new Dimension(COMPONENT_WIDTH, row_height));
		setPreferredSize(new Dimension(COMPONENT_WIDTH, row_height));
		setLayout(new EnhancedGridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(up_button, gbc);
		add(down_button, gbc);

		up_button.addChangeListener(this);
		down_button.addChangeListener(this);

		FocusEventAggregator fea = new FocusEventAggregator(this);
		fea.addChildComponent(up_button, down_button);
	}

	public void updateUI() {
		super.updateUI();
		setBackground(UIManager.getColor("control"));
	}

	public void setEnabled(boolean enabled) {
		// Disabling mid-press ends the repeat as a release would, so listeners still get the
		// closing REPEAT_COUNT_EVENT.
		if (!enabled) {
			up_pressed = false;
			down_pressed = false;
			if(clicking_timer.isRunning()) {
				clicking_timer.stop();
				fireActionPerformed(new ActionEvent(this, REPEAT_COUNT_EVENT, current_action, repeat_count));
			}
		}
		up_button.setEnabled(enabled);
		down_button.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	public void addActionListener(ActionListener al) {
		listener_list.add(ActionListener.class, al);
	}

	public void removeActionListener(ActionListener al) {
		listener_list.remove(ActionListener.class, al);
	}

	private void fireActionPerformed(ActionEvent ae) {
    	Object[] listeners = listener_list.getListenerList();
    	// Listeners are stored as class/instance pairs, so the loop steps back two slots at a time
    	// and notifies the most recently added listener first.
    	for (int i = listeners.length - 2; i >= 0; i -= 2) {
    	    if (listeners[i] == ActionListener.class) {
				((ActionListener) listeners[i + 1]).actionPerformed(ae);
        	}
    	}
	}

	public void stateChanged(ChangeEvent ce) {
		if (ce.getSource().equals(up_button)) {
			// The pressed flag makes this branch run once per press, even though the button model
			// sends many change events, such as rollover or armed changes, while held.
			if (up_button.getModel().isPressed() && !up_pressed) {
				up_pressed = true;
				current_action = UP_ACTION_COMMAND;
				repeat_count = 1;
				fireActionPerformed(new ActionEvent(this, ADJUSTING_EVENT, current_action));
				clicking_timer.start();
			} else if (up_pressed) {
				up_pressed = false;
				clicking_timer.stop();
				fireActionPerformed(new ActionEvent(this, REPEAT_COUNT_EVENT, current_action, repeat_count));
				up_button.getModel().setPressed(false);
			}
		} else if (ce.getSource().equals(down_button)) {
			if (down_button.getModel().isPressed() && !down_pressed) {
				down_pressed = true;
				current_action = DOWN_ACTION_COMMAND;
				repeat_count = 1;
				fireActionPerformed(new ActionEvent(this, ADJUSTING_EVENT, current_action));
				clicking_timer.start();
			} else if (down_pressed) {
				down_pressed = false;
				clicking_timer.stop();
				fireActionPerformed(new ActionEvent(this, REPEAT_COUNT_EVENT, current_action, repeat_count));
				down_button.getModel().setPressed(false);
			}
		}
	}

	/**
	 * Holding for 1.5 s works like this: the press fires one event with count 1, ticks at 1.0, 1.2
	 * and 1.4 s raise the count to 4, and the release reports modifiers 4.
	 */
	public void actionPerformed(ActionEvent ae) {
		fireActionPerformed(new ActionEvent(this, ADJUSTING_EVENT, current_action));
		repeat_count++;
	}

	/**
	 * Object.class marks a look and feel already found to have no ScrollButton class, so the
	 * lookup is not repeated.
	 */
	private static final Class NO_CUSTOM = Object.class;
    private static LRUCache<String, Class> CUSTOM_CLASS_CACHE = new LRUCache<String, Class>("CustomClass", 10);

    private static Class getCustomClass() {
        String lafName = UIManager.getLookAndFeel().getClass().getName();
        Class c = CUSTOM_CLASS_CACHE.get(lafName);
        if (c == NO_CUSTOM)
            return null;
        if (c != null)
            return c;
        // The class name is everything before the first "LookAndFeel" plus "ScrollButton", so
        // a.b.FooLookAndFeel gives a.b.FooScrollButton. Names without that suffix are cached as
        // having no custom class.
        int lafSuffix = lafName.indexOf("LookAndFeel");
        if (lafSuffix < 0) {
            CUSTOM_CLASS_CACHE.put(lafName, NO_CUSTOM);
            return null;
        }
        String ss = lafName.substring(0, lafSuffix) + "ScrollButton";
        try {
            c = Class.forName(ss);
            CUSTOM_CLASS_CACHE.put(lafName, c);
        } catch (ClassNotFoundException e) {
            CUSTOM_CLASS_CACHE.put(lafName, NO_CUSTOM);
        }
        return c;
    }

    private static class GradientArrowButton extends BasicArrowButton {

        private GradientArrowButton(int direction) {
            super(direction);
            setRolloverEnabled(true);
        }

        /**
         * Pressed or hovered buttons use the rollover colours and get a one-pixel border. If the
         * chosen foreground default is missing, the plain BasicArrowButton look is painted
         * instead.
         */
        public void paint(Graphics g) {
            boolean isPressed = model.isPressed();
            boolean isMouseOver = model.isRollover();
            Color foreground = isPressed || isMouseOver ?
                    UIManager.getColor("ArrowButton.rolloverForeground") :
                    UIManager.getColor("ArrowButton.foreground");
            if (foreground == null) {
                super.paint(g);
                return;
            }
            Color border = isPressed || isMouseOver ?
                    UIManager.getColor("ArrowButton.rolloverBorder") :
                    UIManager.getColor("ArrowButton.border");
            // Only the pressed state switches the gradient; hover alone keeps the normal
            // background.
            Color gradientTop = isPressed ?
                    UIManager.getColor("ArrowButton.pressedBackgroundTop") :
                    UIManager.getColor("ArrowButton.backgroundTop");
            Color gradientBottom = isPressed ?
                    UIManager.getColor("ArrowButton.pressedBackgroundBottom") :
                    UIManager.getColor("ArrowButton.backgroundBottom");
            GradientPaint gradient = new GradientPaint(0, 0, gradientTop, 0, getHeight(), gradientBottom);
            Graphics2D g2d = (Graphics2D) g;
            g2d.setPaint(gradient);
            g2d.fillRect(0, 0, getWidth(), getHeight());
            if (isPressed || isMouseOver) {
                g.setColor(border);
                g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            }

            drawTriangle(g, foreground);
        }

        private void drawTriangle(Graphics g, Color foreground) {
            g.setColor(foreground);

            // The arrow is a trapezoid about a third of the button high. On a 12x12 button, h is 4
            // and startY is 4, the tip spans x 5..6 (one pixel wide on odd widths), the base spans
            // x 2..9, and a NORTH arrow covers rows 4..7.
            int h = (getHeight() + 2) / 3;
            int startY = getHeight() / 3;
            int m1 = getWidth() / 2 - 1;
            int m2 = m1 + 1 - (getWidth() % 2);

            int y[];
            if (direction == NORTH) {
                y = new int[] { startY, startY, startY + h - 1, startY + h - 1 };
            } else {
                // SOUTH mirrors the rows, so in the 12x12 example the tip sits on row 7 and the
                // base on row 4.
                y = new int[] { getHeight() - startY - 1, getHeight() - startY - 1, getHeight() - startY - h, getHeight() - startY - h };
            }
            g.fillPolygon(new int[] { m1, m2, m2 + h - 1, m1 - h + 1 }, y, 4);
            // Drawing the outline after the fill adds the edge pixels that fillPolygon leaves out.
            g.drawPolygon(new int[] { m1, m2, m2 + h - 1, m1 - h + 1 }, y, 4);
        }
    }
}
