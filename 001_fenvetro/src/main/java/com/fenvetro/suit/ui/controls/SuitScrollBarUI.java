/*
 * Lays out and paints a vertical Swing scroll bar with three arrow buttons: a decrease button at
 * the top, and a second decrease button stacked directly above the increase button at the bottom,
 * with the track and a cached thumb image between them. All colors and sizes come from the
 * ColorScheme passed in. The base installDefaults also runs configureScrollBarColors, so the icon
 * color, border color and narrow size are set before installComponents builds the buttons that
 * read them. The base class's incrButton field points at the second decrease button, while a field
 * of the same name here holds the real increase button; the arrow listener swaps them only while a
 * press is handled. Left presses on the track are turned into middle-button presses so the thumb
 * jumps to the pointer, and horizontal orientation is rejected with an exception.
 */
package com.fenvetro.suit.ui.controls;

import com.fenvetro.suit.ui.controls.icon.ArrowIcon;
import com.fenvetro.suit.ui.scheme.color.ColorScheme;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class SuitScrollBarUI extends BasicScrollBarUI {
    /**
     * Used as the bar width when the scheme reports a size of zero or less.
     */
    protected static final int DEFAULT_SCROLLBAR_NARROW_SIZE = 16;
    protected static final int DEFAULT_SCROLLBAR_WIDE_SIZE = 48;
    protected static final int BORDER_SIZE = 1;
    protected static final int SECTION_BORDER_SIZE = 1;
    protected static final int ICON_WIDTH = 7;
    protected static final int ARROW_ICON_HEIGHT = 4;
    protected static final int DETAILS_ICON_HEIGHT = 5;
    protected static final int SECTION_BORDER_X_INDENT = 2;
    protected static final int SECTION_BORDER_Y_INDENT = 1;
    protected static final float MINIMUM_SECTION_SIZE_FS = 1.25f;
    protected static final int POPUP_MENU_SHIFT = 1;
    protected static final int THUMB_DECOR_BLOCK_HEIGHT = 3;
    protected static final int THUMB_DECOR_LINE_HEIGHT = 1;
    protected static final int THUMB_DECOR_X = 3;
    protected static final int THUMB_BORDER_HEIGHT = 1;
    protected JButton incrButton; // bottom increase button
    protected JButton secondDecrButton; // additional decrease button placed above the increase button
    protected BufferedImage thumbImage; //caches thumb image, see also hoverThumbImage and pressedThumbImage members
    protected BufferedImage hoverThumbImage; //caches hover thumb image
    protected BufferedImage pressedThumbImage;  //caches pressed thumb image
    /**
     * Area inside the scroll bar's insets, rewritten on every vertical layout; created in
     * installUI and cleared in uninstallUI.
     */
    protected Rectangle innerBounds;
    private Color borderColor;
    private Color thumbShadowColor;
    private Color thumbBorderColor;
    private Color thumbBorderHoverColor;
    private Color thumbBorderPressedColor;
    private Color thumbBackgroundColor;
    private Color thumbBackgroundHoverColor;
    private Color thumbBackgroundPressedColor;
    /**
     * Opacity of the thumb fill, applied through an AlphaComposite when the thumb images are
     * built; the pressed variant is boxed and is unboxed there.
     */
    private float thumbBackgroundAlpha;
    private float thumbBackgroundHoverAlpha;
    private Float thumbBackgroundPressedAlpha;
    private Color thumbDecorFirstColor;
    private Color thumbDecorSecondColor;
    private Color buttonIconColor;
    private Color buttonBorderColor;
    /**
     * Bar width, and the base for the side of each square button.
     */
    private int scrollBarNarrowSize;
    private final ColorScheme colorScheme;

    public SuitScrollBarUI(ColorScheme colorScheme) {
        this.colorScheme = colorScheme;
    }


    @Override
    protected void installDefaults() {
        super.installDefaults();
        int size = colorScheme.getScrollBarSize();
        scrollBarNarrowSize = (size > 0) ? size : DEFAULT_SCROLLBAR_NARROW_SIZE;
        // Replaces the minimum thumb size the base call loaded; the layout uses it as the lower
        // clamp for thumb height.
        minimumThumbSize = colorScheme.getScrollBarMinimumThumbSize();
    }


    @Override
    protected void installComponents() {
        // Only vertical bars are built; both buttons with up arrows act as decrease buttons.
        switch (scrollbar.getOrientation()) {
            case JScrollBar.VERTICAL:
                incrButton = createIncreaseButton(SOUTH);
                decrButton = createDecreaseButton(NORTH);
                secondDecrButton = createSecondDecreaseButton(NORTH);
                // From here on, base code that adds listeners or removes components through
                // incrButton acts on secondDecrButton, and this class's own incrButton field keeps
                // the real increase button.
                super.incrButton = secondDecrButton;
                break;

            case JScrollBar.HORIZONTAL:
                throw new IllegalStateException("Horisontal scroll bar is not implemented");
        }

        scrollbar.add(incrButton);
        scrollbar.add(decrButton);
        scrollbar.add(secondDecrButton);

        // JScrollBar.setEnabled applies the state to its child components, so this pushes the
        // bar's current enabled state onto the three buttons just added.
        scrollbar.setEnabled(scrollbar.isEnabled());
    }


    @Override
    public Dimension getPreferredSize(JComponent c) {
        // A vertical bar asks for the narrow width by 48 pixels of height; the swapped pair
        // belongs to horizontal bars, which installComponents rejects.
        return scrollbar.getOrientation() == JScrollBar.VERTICAL ? new Dimension(scrollBarNarrowSize, DEFAULT_SCROLLBAR_WIDE_SIZE)
            : new Dimension(DEFAULT_SCROLLBAR_WIDE_SIZE, scrollBarNarrowSize);
    }


    @Override
    protected void configureScrollBarColors() {
        scrollbar.setBackground(colorScheme.getScrollBarBackground());

        // Read once per install; the button backgrounds, by contrast, are read from the scheme on
        // every paint inside createButton.
        borderColor = colorScheme.getScrollBarBorderColor();
        thumbShadowColor = colorScheme.getScrollBarThumbShadow();
        thumbBorderColor = colorScheme.getScrollBarThumbBorder();
        thumbBorderHoverColor = colorScheme.getScrollBarThumbBorderHover();
        thumbBorderPressedColor = colorScheme.getScrollBarThumbBorderPressed();
        thumbBackgroundColor = colorScheme.getScrollBarThumbBackground();
        thumbBackgroundHoverColor = colorScheme.getScrollBarThumbBackgroundHover();
        thumbBackgroundPressedColor = colorScheme.getScrollBarThumbBackgroundPressed();
        thumbBackgroundAlpha = colorScheme.getScrollBarThumbBackgroundAlpha();
        thumbBackgroundHoverAlpha = colorScheme.getScrollBarThumbBackgroundHoverAlpha();
        thumbBackgroundPressedAlpha = colorScheme.getScrollBarThumbBackgroundPressedAlpha();
        thumbDecorFirstColor = colorScheme.getScrollBarThumbDecor1();
        thumbDecorSecondColor = colorScheme.getScrollBarThumbDecor2();
        buttonIconColor = colorScheme.getScrollBarButtonIconColor();
        buttonBorderColor = colorScheme.getScrollBarButtonBorderColor();
    }


    @Override
    public void installUI(JComponent component) {
        // Allocated before the base install so layoutVScrollbar finds it in place while this UI is
        // installed.
        innerBounds = new Rectangle();
        super.installUI(component);
    }


    @Override
    public void uninstallUI(JComponent component) {
        // A detached button takes the base class's incrButton slot, so the base uninstall removes
        // its listener and child entry from that button instead of secondDecrButton; this class's
        // uninstallListeners and uninstallComponents then detach secondDecrButton and incrButton
        // themselves.
        super.incrButton = new JButton();
        super.uninstallUI(component);

        incrButton = null;
        secondDecrButton = null;
        innerBounds = null;

        thumbImage = null;
        hoverThumbImage = null;
        pressedThumbImage = null;
    }


    @Override
    protected void installListeners() {
        super.installListeners();

        // The base call has already given buttonListener to super.incrButton, normally
        // secondDecrButton, so the identity check keeps it from being attached twice.
        if (secondDecrButton != null && secondDecrButton != super.incrButton) {
            secondDecrButton.addMouseListener(buttonListener);
        }
        // The base class doesn't know about the real increase button, so it gets the listener
        // here.
        if (incrButton != null) {
            incrButton.addMouseListener(buttonListener);
        }
    }


    @Override
    protected void uninstallListeners() {
        super.uninstallListeners();

        if (secondDecrButton != null) {
            secondDecrButton.removeMouseListener(buttonListener);
        }
        if (incrButton != null) {
            incrButton.removeMouseListener(buttonListener);
        }
    }


    @Override
    protected void uninstallComponents() {
        super.uninstallComponents();

        // The base call removed only decrButton and whatever sits in super.incrButton, so the
        // other two buttons are taken off here.
        scrollbar.remove(secondDecrButton);
        scrollbar.remove(incrButton);
        scrollbar.setComponentPopupMenu(null);
    }

    protected JButton createSecondDecreaseButton(int orientation) {
        // false puts the border line on the top edge, facing the track above this button.
        JButton btn = createButton(false);
        btn.setIcon(new ArrowIcon(ArrowIcon.Orientation.UP, ICON_WIDTH, ARROW_ICON_HEIGHT, buttonIconColor));

        return btn;
    }


    @Override
    protected JButton createIncreaseButton(int orientation) {
        JButton btn = createButton(false);
        btn.setIcon(new ArrowIcon(ArrowIcon.Orientation.DOWN, ICON_WIDTH, ARROW_ICON_HEIGHT, buttonIconColor));

        return btn;
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
        JButton btn = createButton(true);
        btn.setIcon(new ArrowIcon(ArrowIcon.Orientation.UP, ICON_WIDTH, ARROW_ICON_HEIGHT, buttonIconColor));

        return btn;
    }

    protected JButton createButton(boolean top) {
        JButton btn = new JButton() {
            @Override
            public void setUI(ButtonUI ui) {
                // Whatever UI the look and feel supplies, also on a later updateUI, is replaced by
                // this BasicButtonUI subclass, so the buttons keep the scheme's colors.
                super.setUI(new BasicButtonUI() {
                    @Override
                    public void paint(Graphics g, JComponent c) {
                        // model is the enclosing button's field: the pressed color needs the press
                        // still armed (pointer over the button); otherwise rollover picks the
                        // hover color.
                        if (model.isArmed() && model.isPressed()) {
                            g.setColor(colorScheme.getScrollBarButtonBackgroundPressed());
                        } else if (model.isRollover()) {
                            g.setColor(colorScheme.getScrollBarButtonBackgroundHover());
                        } else {
                            g.setColor(colorScheme.getScrollBarButtonBackground());
                        }
                        // The fill comes first so the base paint draws the arrow icon on top of
                        // it.
                        g.fillRect(0, 0, c.getWidth(), c.getHeight());

                        super.paint(g, c);
                    }
                });
            }
        };
        // One pixel less than the bar width because layout shifts the buttons right by BORDER_SIZE
        // past the left border line; the default width of 16 gives 15 by 15.
        int size = scrollBarNarrowSize - BORDER_SIZE;
        Dimension d = new Dimension(size, size);
        btn.setPreferredSize(d);
        btn.setMinimumSize(d);
        btn.setMaximumSize(d);
        btn.setRequestFocusEnabled(false);
        // The top button gets a line on its bottom edge and the other two on their top edge, each
        // facing the track or the button next to it.
        btn.setBorder(BorderFactory.createMatteBorder(top ? 0 : BORDER_SIZE, 0, top ? BORDER_SIZE : 0, 0, buttonBorderColor));

        return btn;
    }


    @Override
    protected void setThumbBounds(int x, int y, int width, int height) {
        // Zero size means the thumb is hidden; dropping the images makes paintThumb draw nothing.
        if ((width == 0) || (height == 0)) {
            thumbImage = null;
            hoverThumbImage = null;
            pressedThumbImage = null;
        } else if ((thumbRect.width != width) || (thumbRect.height != height)) {
            thumbImage = createThumbImage(width, height, false, false);
            hoverThumbImage = createThumbImage(width, height, true, false);
            pressedThumbImage = createThumbImage(width, height, true, true);
        }
        super.setThumbBounds(x, y, width, height);
    }


    /**
     * Renders one state of the thumb at its final size so paintThumb can draw it unscaled; pressed
     * takes precedence over hover when choosing fill color, alpha and border color.
     */
    protected BufferedImage createThumbImage(int width, int height, boolean hover, boolean pressed) {
        BufferedImage thumbImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2 = thumbImage.createGraphics();

        // SRC writes the graphics' current color straight into the empty image, laying a base
        // under the fill area so the translucent background blends over it rather than over empty
        // pixels.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
        // The fill area is width-2 by height-3 at (1,1); a 14 by 40 thumb gets a 12 by 37 fill
        // covering rows 1 to 37.
        g2.fillRect(BORDER_SIZE, BORDER_SIZE, width - SECTION_BORDER_SIZE - 1, height - THUMB_DECOR_BLOCK_HEIGHT);

        float alpha = pressed ? thumbBackgroundPressedAlpha : (hover ? thumbBackgroundHoverAlpha : thumbBackgroundAlpha);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

        Color bgColor = pressed ? thumbBackgroundPressedColor : (hover ? thumbBackgroundHoverColor : thumbBackgroundColor);
        g2.setPaint(bgColor);
        g2.fillRect(BORDER_SIZE, BORDER_SIZE, width - SECTION_BORDER_SIZE - 1, height - THUMB_DECOR_BLOCK_HEIGHT);

        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
        Color borderColor = pressed ? thumbBorderPressedColor : (hover ? thumbBorderHoverColor : thumbBorderColor);
        g2.setColor(borderColor);
        // The outline covers x 0 to width-1 and rows 0 to height-2, leaving the last row for the
        // shadow line; for a 40-pixel thumb that is rows 0 to 38, shadow on 39.
        g2.drawRect(0, 0, width - BORDER_SIZE, height - BORDER_SIZE - SECTION_BORDER_SIZE);

        g2.setColor(thumbShadowColor);
        g2.drawLine(0, height - 1, width, height - 1);

        // Stripes repeat every three rows from row 2: the step of 2 plus the ++y inside give
        // first-color rows 2, 5, 8 and second-color rows 3, 6, 9, each from x 3 to width-4 and
        // stopping before row height-3.
        for (int y = SECTION_BORDER_Y_INDENT + THUMB_DECOR_LINE_HEIGHT; y < height - THUMB_DECOR_BLOCK_HEIGHT; y += THUMB_DECOR_LINE_HEIGHT + THUMB_DECOR_LINE_HEIGHT) {
            g2.setColor(thumbDecorFirstColor);
            g2.drawLine(THUMB_DECOR_X, y, width - THUMB_DECOR_X - SECTION_BORDER_SIZE, y);

            // The bound is checked again because the increment can reach it; with height 12, row 8
            // gets the first color but row 9 is skipped.
            if (++y < height - THUMB_DECOR_BLOCK_HEIGHT) {
                g2.setColor(thumbDecorSecondColor);
                g2.drawLine(THUMB_DECOR_X, y, width - THUMB_DECOR_X - SECTION_BORDER_SIZE, y);
            }
        }

        g2.dispose();

        return thumbImage;
    }

    /**
     * Layout a vertical scrollbar.
     */
    @Override
    protected void layoutVScrollbar(JScrollBar sb) {
        // Places decrButton at the top, incrButton at the bottom and secondDecrButton directly
        // above it, each one pixel right of the border line, and gives the space between the top
        // button and secondDecrButton to the track.
        Dimension sbSize = sb.getSize();
        Insets sbInsets = sb.getInsets();

        innerBounds.x = sbInsets.left;
        innerBounds.y = sbInsets.top;
        innerBounds.width = sbSize.width - (sbInsets.left + sbInsets.right);
        // Only the bottom inset is subtracted, so this value serves as the bottom edge for the
        // increase button rather than as a true height.
        innerBounds.height = sbSize.height - sbInsets.bottom;

        int itemX = innerBounds.x + BORDER_SIZE;
        int itemW = innerBounds.width - BORDER_SIZE;

        int decrButtonH = decrButton.getPreferredSize().height;
        int decrButtonY = innerBounds.y;

        int incrButtonH = incrButton.getPreferredSize().height;
        int incrButtonY = innerBounds.height - incrButtonH;

        int secondDecrButtonH = secondDecrButton.getPreferredSize().height;
        int secondDecrButtonY = incrButtonY - secondDecrButtonH;

        int sbInsetsH = sbInsets.top + sbInsets.bottom;

        // With 15-pixel buttons, a 200-pixel bar and no insets: decrButton at 0, secondDecrButton
        // at 170, incrButton at 185, so the track is 155. This uses preferred heights and is not
        // redone if the buttons shrink below.
        float trackH = secondDecrButtonY - decrButtonH - decrButtonY;

        float min = sb.getMinimum();
        float extent = sb.getVisibleAmount();
        float range = sb.getMaximum() - min;
        float value = sb.getValue();

        // Thumb length is the visible fraction of the track, clamped to the minimum and maximum
        // thumb sizes, with the maximum for an empty or inverted range; extent 20 of range 100 on
        // a 155 track gives 31.
        int thumbH = range <= 0 ? getMaximumThumbSize().height : (int) (trackH * (extent / range));
        thumbH = Math.max(thumbH, getMinimumThumbSize().height);
        thumbH = Math.min(thumbH, getMaximumThumbSize().height);

        // At or past the last value the thumb's end is pinned to the top of incrButton; the clamp
        // further down then lifts it above secondDecrButton.
        int thumbY = incrButtonY - thumbH;
        if (value < (sb.getMaximum() - sb.getVisibleAmount())) {
            float thumbRange = trackH - thumbH;
            // Otherwise the free travel is scaled by the value's share of range minus extent:
            // value 40, range 100, extent 20 and a 31-pixel thumb give 124 * 0.5 = 62, plus the
            // 15-pixel top button, so 77.
            thumbY = Math.round(thumbRange * ((value - min) / (range - extent)));
            thumbY += decrButtonY + decrButtonH;
        }

        int sbAvailButtonH = sbSize.height - sbInsetsH;
        int sbButtonsH = decrButtonH + incrButtonH + secondDecrButtonH;

        // When the bar is too short for all three buttons, secondDecrButton collapses to zero
        // height at y 0; if the other two still don't fit they split the space evenly, the bottom
        // one moving just under the top one. With 40 pixels, 45 doesn't fit but 30 does.
        if (sbAvailButtonH < sbButtonsH) {
            sbButtonsH -= secondDecrButtonH;
            secondDecrButtonH = secondDecrButtonY = 0;
            if (sbAvailButtonH < sbButtonsH) {
                incrButtonH = decrButtonH = sbAvailButtonH / 2;
                incrButtonY = decrButtonY + decrButtonH;
            }
        }

        decrButton.setBounds(itemX, decrButtonY, itemW, decrButtonH);
        secondDecrButton.setBounds(itemX, secondDecrButtonY, itemW, secondDecrButtonH);
        incrButton.setBounds(itemX, incrButtonY, itemW, incrButtonH);

        int itrackY = decrButtonY + decrButtonH;
        int itrackH = secondDecrButtonY - itrackY;
        setTrackBounds(itemX, itrackY, itemW, itrackH);

        // A thumb as long as the track is hidden with zero bounds, which also clears the cached
        // images.
        if (thumbH >= (int) trackH) {
            setThumbBounds(0, 0, 0, 0);
        } else {
            // Keeps the thumb above the bottom buttons and below the top one; the upper clamp
            // leaves one pixel under the top button's edge.
            if ((thumbY + thumbH) > secondDecrButtonY) {
                thumbY = secondDecrButtonY - thumbH;
            }
            if (thumbY < decrButtonY + decrButtonH) {
                thumbY = decrButtonY + decrButtonH + 1;
            }

            setThumbBounds(itemX, thumbY, itemW, thumbH);
        }
    }

    /**
     * Writes the base class's trackRect, which the base paint hands to paintTrack.
     */
    protected void setTrackBounds(int x, int y, int width, int height) {
        trackRect.setBounds(x, y, width, height);
    }


    @Override
    public void paint(Graphics g, JComponent c) {
        // The border line goes first, then the base class paints the track and thumb, which start
        // at x 1 beside it.
        paintBorder(g, c);
        super.paint(g, c);
    }

    protected void paintBorder(Graphics g, JComponent c) {
        g.setColor(borderColor);
        int endy = c.getHeight() - 1;

        Rectangle clipRect = g.getClipBounds();
        // The line sits at x 0, so it is drawn only when there is no clip or the clip reaches the
        // left edge.
        if ((clipRect == null) || (clipRect.x <= 0)) {
            g.drawLine(0, 0, 0, endy);
        }
    }


    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
        Rectangle clipRect = g.getClipBounds();
        if (clipRect != null) {
            // Only the part inside the clip is filled.
            trackBounds = trackBounds.intersection(clipRect);
        }
        g.setColor(scrollbar.getBackground());
        g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
    }


    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
        // A disabled bar shows just the track; the images are also missing while the thumb is
        // hidden.
        if (thumbImage == null || hoverThumbImage == null || !scrollbar.isEnabled()) {
            return;
        }

        // While dragging, the pressed image beats hover; it is drawn at its natural size, which
        // matches the bounds it was built for.
        g.drawImage(isDragging ? pressedThumbImage : isThumbRollover() ? hoverThumbImage : thumbImage,
                thumbBounds.x, thumbBounds.y, null);
    }

    @Override
    protected BasicScrollBarUI.TrackListener createTrackListener() {
        return new SmartTrackListener();
    }


    @Override
    protected BasicScrollBarUI.ArrowButtonListener createArrowButtonListener() {
        return new SmartArrowButtonListener();
    }


    @Override
    public boolean getSupportsAbsolutePositioning() {
        // Lets the base track listener jump the thumb to a middle-button press point, which
        // SmartTrackListener depends on.
        return true;
    }


    protected class SmartTrackListener extends BasicScrollBarUI.TrackListener {

        protected SmartTrackListener() {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Presses with other buttons stop here and never reach the base listener.
            if (!SwingUtilities.isLeftMouseButton(e)) {
                return;
            }
            // re-dispatch the left press as a middle-button press to get absolute positioning
            final int modifiers = e.getModifiers() & InputEvent.BUTTON2_MASK;
            // The new event keeps component, type, time, position and click count; only the button
            // changes, so the base handler sees a middle press.
            e = new MouseEvent(e.getComponent(), e.getID(),
                e.getWhen(), modifiers,
                e.getX(), e.getY(), e.getClickCount(),
                e.isPopupTrigger(), MouseEvent.BUTTON2);

            super.mousePressed(e);
        }

    }

    /**
     * Listener for the decrease and increase scroll buttons.
     *
     * @see #createArrowButtonListener
     */
    protected class SmartArrowButtonListener extends BasicScrollBarUI.ArrowButtonListener {

        protected SmartArrowButtonListener() {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // The base listener scrolls up only when the press source is its incrButton, so that
            // slot holds the real bottom button while the press is handled; presses on
            // secondDecrButton and decrButton then scroll down.
            SuitScrollBarUI.super.incrButton = SuitScrollBarUI.this.incrButton;
            super.mousePressed(e);
            // Restored afterwards so the base class's other uses of incrButton keep acting on
            // secondDecrButton.
            SuitScrollBarUI.super.incrButton = SuitScrollBarUI.this.secondDecrButton;
        }
    }
}
