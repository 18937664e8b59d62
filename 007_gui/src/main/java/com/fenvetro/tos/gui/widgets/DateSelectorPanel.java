/*
 * Shows a one-month calendar with buttons that step by year and by month, a grid of day cells and
 * a bottom control, and reports the day the user picks to a single DateSelectionListener. The
 * outer panel keeps the displayed month in calendar and the chosen day in selected_date. rebuild
 * pushes both into the inner MonthPanel, which clones the calendar, lays out 42 cells and recolors
 * them. Cell colors mark weekends, non-trading days reported by Timing, today, the selection, the
 * hovered day and one expiration day per month. They also mark days refused by a DateChecker or
 * outside the DateUpDownModel bounds. Clicks on an enabled day or on the today link set the date
 * and notify the listener.
 */
package com.fenvetro.tos.gui.widgets;

import com.fenvetro.tos.gui.util.IconButton;
import com.fenvetro.tos.gui.widgets.updown.DateUpDownModel;
import com.fenvetro.util.Timing;
import com.fenvetro.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Listens to its four navigation buttons as an ActionListener and to the today link as a
 * MouseListener; hover and clicks on day cells go to MonthPanel instead.
 */
public class DateSelectorPanel extends JPanel implements ActionListener, MouseListener {
    private static final Color TITLE_BG = MetalLookAndFeel.getWhite();
    private static final Color TITLE_FG = MetalLookAndFeel.getBlack();
    private static final Color LINK_COLOR = UIManager.getColor("Link.Foreground");
    private static final Color BORDER_COLOR = UIManager.getColor("ComboBox.popupBorderColor");

    private static final Color TRADING_FG = UIManager.getColor("TradingDays.Foreground");
    private static final Color TRADING_BG = UIManager.getColor("TradingDays.Background");
    private static final Color NOT_TRADING_BG = UIManager.getColor("NotTradingDays.Background");
    private static final Color NOT_TRADING_FG = UIManager.getColor("NotTradingDays.Foreground");

    private static final Color WORKDAY_HEADER_BG = UIManager.getColor("WorkdayHeader.Background");
    private static final Color WORKDAY_HEADER_FG = UIManager.getColor("WorkdayHeader.Foreground");

    private static final Color WEEKEND_HEADER_BG = UIManager.getColor("WeekendHeader.Background");
    private static final Color WEEKEND_HEADER_FG = UIManager.getColor("WeekendHeader.Foreground");

    private static final Color DISABLED_FG = UIManager.getColor("DisabledDays.Foreground");

    private static final Border EMPTY_BORDER = new EmptyBorder(2, 4, 2, 4);
    private static final Border BUTTON_BORDER = new EmptyBorder(4, 0, 4, 0);
    private static final Border TODAY_BORDER = new LineBorder(BORDER_COLOR);
    private static final Border OVER_BORDER = new CompoundBorder(
        new LineBorder(LINK_COLOR),
        new LineBorder(TITLE_BG));

    /**
     * The base font comes from a newly made label, so the title and day fonts use the current
     * default label size.
     */
    private static final Font FONT = new JLabel(" ").getFont();
    private static final Font TITLE_FONT = new Font(FONT.getName(), Font.BOLD, FONT.getSize());
    private static final Font DAYS_FONT = new Font("Arial", FONT.getStyle(), FONT.getSize());
    private static final Font WEEK_FONT = new Font("Arial", FONT.getStyle(), FONT.getSize());

    /**
     * Displayed month, readable by subclasses for its time zone; MonthPanel only ever works on
     * clones of it.
     */
    protected final Calendar calendar = Calendar.getInstance();
    private final DateFormat month_format = new SimpleDateFormat("MMMMMMM, yyyy");
    private final DateFormat day_format = new SimpleDateFormat("EEE");
    private final ArrayList<DateChecker> checkers = new ArrayList<DateChecker>();
    /**
     * Chosen date, or null after setDate(null); setDate stores the caller's object as given, while
     * getDate hands out copies.
     */
    protected Date selected_date;

    private JLabel goto_today_label;

    private final JButton prev_year_button;
    private final JButton prev_month_button;
    private final JLabel current_month_label;
    private final JButton next_month_button;
    private final JButton next_year_button;

    private final MonthPanel month_panel;

    /**
     * Only one listener is kept: a new call replaces the previous one, and null stops
     * notifications.
     */
    private DateSelectionListener listener;

    /**
     * Built for the panel's time zone; updateColors asks it whether each day cell's time is a
     * trading time.
     */
    private final Timing timing;
    /**
     * Supplies optional inclusive minimum and maximum dates for MonthPanel.disabled; either may be
     * null for no bound.
     */
    private final DateUpDownModel dateSelectorModel;

    public DateSelectorPanel(long selected_time, TimeZone timezone) {
        this(selected_time, timezone, new DateUpDownModel(new Date(selected_time)));
    }

    public DateSelectorPanel(long selected_time, TimeZone timezone, boolean allow_future) {
        this(selected_time, timezone,
             setTodayAsMaxDateInModel(new DateUpDownModel(new Date(selected_time)), allow_future));
    }

    /**
     * Order matters: selected_date and calendar are set before initBottomControls runs because a
     * subclass override builds its controls from them, and month_panel must exist before the final
     * rebuild.
     */
    public DateSelectorPanel(long selected_time, TimeZone timezone, DateUpDownModel dateSelectorModel) {
        this.dateSelectorModel = dateSelectorModel;
        timing = new Timing(timezone);

        month_format.setTimeZone(timezone);
        day_format.setTimeZone(timezone);

        prev_year_button = new IconButton("rewindIcon", "rewindIcon_over", this);

        prev_month_button = new IconButton("prevIcon", "prevIcon_over", this);

        current_month_label = createLabel("", TITLE_BG, TITLE_FG);
        current_month_label.setFont(TITLE_FONT);
        // Fixes the title's size to the widest of twelve consecutive month names, so the header
        // buttons do not shift while stepping.
        adjustSize(current_month_label);

        next_month_button = new IconButton("nextIcon", "nextIcon_over", this);

        next_year_button = new IconButton("forwardIcon", "forwardIcon_over", this);

        prev_year_button.setBorder(BUTTON_BORDER);
        prev_month_button.setBorder(BUTTON_BORDER);
        next_year_button.setBorder(BUTTON_BORDER);
        next_month_button.setBorder(BUTTON_BORDER);

        prev_year_button.setBackground(TITLE_BG);
        prev_month_button.setBackground(TITLE_BG);
        next_month_button.setBackground(TITLE_BG);
        next_year_button.setBackground(TITLE_BG);

        selected_date = new Date(selected_time);
        calendar.setTimeZone(timezone);
        calendar.setTimeInMillis(selected_time);
        Utilities.roundToPreviousMidnight(calendar);

        month_panel = new MonthPanel(calendar);

        // Calls an overridable hook while this constructor is still running; an override sees the
        // fields set so far, but its own class's field initializers have not run yet.
        Component bottom_controls = initBottomControls();

        // Row 1 holds the five header controls, with a 14-pixel outer gap at both ends and 6-pixel
        // gaps between them; gridwidth 0 (REMAINDER) makes the month grid and the bottom control
        // span the whole width of rows 2 and 3.
        setLayout(new EnhancedGridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 14, 4, 6);
        gbc.gridy = 1;
        gbc.weightx = 1;
        add(prev_year_button, gbc);
        gbc.insets.left = 6;
        add(prev_month_button, gbc);
        add(current_month_label, gbc);
        add(next_month_button, gbc);
        gbc.insets.right = 14;
        add(next_year_button, gbc);
        gbc.gridy = 2;
        gbc.gridwidth = 0;
        // The negative side insets let the month grid extend one pixel past each edge of its cell.
        gbc.insets = new Insets(0, -1, 0, -1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(month_panel, gbc);
        gbc.gridy = 3;
        gbc.insets = new Insets(0, 0, 3, 0);
        add(bottom_controls, gbc);

        rebuild();


    }

    /**
     * Applies the no-future rule before the model reaches the main constructor; when allowFuture
     * is true the model is returned untouched. Otherwise a day cell is disabled once its calendar
     * time is later than this instant.
     */
    private static DateUpDownModel setTodayAsMaxDateInModel(DateUpDownModel model, boolean allowFuture) {
        if (!allowFuture) {
            model.setMaximum(new Date(System.currentTimeMillis()));
        }
        return model;
    }

    /**
     * Returns the component for the bottom row. The base version is only the today link, which
     * subclasses may wrap.
     */
    protected Component initBottomControls() {
        createResetLink();
        return goto_today_label;
    }

    protected void createResetLink() {
        // This panel's mouseClicked handles clicks on the link. The setBackground call colors the
        // panel itself, not the label.
        goto_today_label = new JLabel("<html><body><u href=\"\">Go to today</u>", SwingConstants.CENTER);
        goto_today_label.setForeground(LINK_COLOR);
        setBackground(TITLE_BG);
        goto_today_label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        goto_today_label.addMouseListener(this);
    }

    /**
     * Works on a clone, so the displayed calendar is untouched. The parameter hides the field of
     * the same name, but the constructor passes that same label.
     */
    private void adjustSize(JLabel current_month_label) {
        Calendar tmp = (Calendar) calendar.clone();
        Dimension max = new Dimension();
        for (int i = 0; i < 12; i++) {
            current_month_label.setText(month_format.format(tmp.getTime()));
            Dimension d = current_month_label.getPreferredSize();
            max.height = Math.max(max.height, d.height);
            max.width = Math.max(max.width, d.width);
            tmp.add(Calendar.MONTH, 1);
        }
        current_month_label.setPreferredSize(max);
    }

    public void setDateSelectionListener(DateSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Each change rebuilds at once, so the grid reflects the new set of checkers. A checker added
     * twice is stored twice, and each remove drops one copy.
     */
    public void addDateChecker(DateChecker checker) {
        checkers.add(checker);
        rebuild();
    }

    public void removeDateChecker(DateChecker checker) {
        checkers.remove(checker);
        rebuild();
    }

    /**
     * Returns selected date
     */
    public Date getMonthPanelSelectedDate() {
        // DateTimeSelectorPanel overrides this to merge in a time of day, and the day-click path
        // reads the selection through it.
        return month_panel.getSelectedDate();
    }

    /**
     * Returns selected date in a new Calendar instance
     */
    public Calendar getSelectedDate() {
        // With no selection, the returned calendar holds the current time.
        Calendar c = Calendar.getInstance(calendar.getTimeZone());
        if (selected_date != null) {
            c.setTime(selected_date);
        }
        return c;
    }

    /**
     * Returns safe copy of selected date
     */
    public Date getDate() {
        return selected_date == null ? null : new Date(selected_date.getTime());
    }

    /**
     * Only recolors the grid and leaves the displayed month unchanged, so a date in another month
     * shows no highlight until the user steps to that month.
     */
    public void setDate(Date date) {
        selected_date = date;
        month_panel.setSelectedDate(selected_date);
    }

    public void actionPerformed(ActionEvent e) {
        // Pinning the day to 1 keeps the calendar on the first of the month after every step: 31
        // January plus one month gives 1 February instead of a clamped 28 February. Only one
        // button can match the source, so at most one shift is applied.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if (e.getSource() == prev_year_button) {
            calendar.add(Calendar.YEAR, -1);
        }
        if (e.getSource() == prev_month_button) {
            calendar.add(Calendar.MONTH, -1);
        }
        if (e.getSource() == next_month_button) {
            calendar.add(Calendar.MONTH, 1);
        }
        if (e.getSource() == next_year_button) {
            calendar.add(Calendar.YEAR, 1);
        }
        rebuild();
    }

    /**
     * Refreshes the title and recolors with the current selection. It then hands MonthPanel a
     * fresh clone of calendar, which rebuilds every cell, and revalidate lays out the replaced
     * labels.
     */
    protected void rebuild() {
        current_month_label.setText(month_format.format(calendar.getTime()));
        month_panel.setSelectedDate(selected_date);
        month_panel.setCalendar(calendar);
        revalidate();
    }

    /**
     * Sets the current instant, time included, when the link is clicked; no DateChecker or model
     * bound is consulted on this path.
     */
    public void mouseClicked(MouseEvent e) {
        if (e.getSource() == goto_today_label) {
            setDate(new Date());
            notifyListener(getDate());
        } else if (e.getSource() instanceof MonthPanel){
            Date date = getMonthPanelSelectedDate();
            setDate(date);
            notifyListener (getDate());
        }
    }

    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

    /**
     * Every caller shown passes a copy from getDate, so listeners cannot change selected_date
     * through the value they receive.
     */
    protected void notifyListener(Date date) {
        if (listener != null) {
            listener.dateSelected(date);
        }
    }

    /**
     * Day cells start black on black; updateColors gives them their real colors right after they
     * are built.
     */
    private static JLabel createLabel(String text) {
        return createLabel(text, Color.black, Color.black);
    }

    /**
     * The label is opaque so its background color gets painted. DAYS_FONT is only the default: the
     * title and week header set their own fonts afterwards.
     */
    private static JLabel createLabel(String text, Color background, Color foreground) {
        JLabel label = new JLabel(text, SwingConstants.CENTER);
        label.setBorder(EMPTY_BORDER);
        label.setBackground(background);
        label.setForeground(foreground);
        label.setOpaque(true);
        label.setFont(DAYS_FONT);
        return label;
    }

    /**
     * If any checker returns false for a day's time, that cell is disabled. Checkers are asked in
     * insertion order, and the first refusal ends the check.
     */
    public static interface DateChecker {
        public boolean isAllowed(Date date);
    }

    /**
     * Receives a copy of the chosen date after a click on an enabled day or on the today link, or
     * after a subclass edit.
     */
    public static interface DateSelectionListener {
        public void dateSelected(Date date);
    }

    /**
     * Keeps its own clone of the displayed month plus a second clone used for comparing days, and
     * rebuilds 7 header labels and 42 day labels on every setCalendar. Its day-click handler
     * writes the selection back to the outer panel.
     */
    private class MonthPanel extends JPanel implements MouseListener, MouseMotionListener {
        private Calendar calendar;
        private Calendar inner_temp_calendar;
        /**
         * Six rows of seven, with one pixel between rows. Six weeks fit any month: a 31-day month
         * starting in the last column spans 1 + 7·4 + 2 days over exactly six rows.
         */
        private final JPanel week = new JPanel(new GridLayout(1, 7));
        private final JPanel days = new JPanel(new GridLayout(6, 7, 0, 1));
        private Date inner_selected_date;
        /**
         * Day number under the mouse, or 0 when there is none.
         */
        private int armed_day;

        private MonthPanel(Calendar calendar) {
            days.setBackground(TITLE_BG);
            setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
            setLayout(new EnhancedGridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridwidth = 0;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            add(week, gbc);
            gbc.weighty = 1;
            gbc.fill = GridBagConstraints.BOTH;
            add(days, gbc);
            setCalendar(calendar);
        }

        private void rebuildWeekHeader() {
            week.removeAll();
            // Starts from the current week in the panel's time zone and moves to its first day, so
            // the headers follow the locale's first day of week.
            Calendar tmp = Calendar.getInstance(calendar.getTimeZone());
            tmp.set(Calendar.DAY_OF_WEEK, tmp.getFirstDayOfWeek());
            for (int i = 0; i < 7; i++) {
                Color background = (tmp.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
                    tmp.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                    ? WEEKEND_HEADER_BG
                    : WORKDAY_HEADER_BG;

                Color foreground = (tmp.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
                    tmp.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                    ? WEEKEND_HEADER_FG
                    : WORKDAY_HEADER_FG;

                JLabel label = createLabel(day_format.format(tmp.getTime()), background, foreground);
                week.add(label);
                label.setFont(WEEK_FONT);
                tmp.add(Calendar.DAY_OF_WEEK, 1);
            }
            week.setBorder(new WeekBorder());
        }

        private Date getSelectedDate() {
            return inner_selected_date;
        }

        public void setCalendar(Calendar c) {
            // Cloning isolates this panel: getDay and updateColors keep moving the day of month,
            // and that must not disturb the outer calendar.
            calendar = (Calendar) c.clone();
            inner_temp_calendar = (Calendar) calendar.clone();
            build();
        }

        public void setSelectedDate(Date selected_date) {
            inner_selected_date = selected_date;
            updateColors();
        }

        private void build() {
            rebuildWeekHeader();
            rebuildDays();
            updateColors();
        }

        private void rebuildDays() {
            days.removeAll();
            // Cells outside 1..days_in_month become blank labels that get only the motion
            // listener, so hover and clicks ignore them.
            int days_in_month = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 7; j++) {
                    int day = getDay(i, j);
                    JLabel label;
                    if (day <= 0 || day > days_in_month) {
                        days.add(label = createLabel(" "));
                    } else {
                        days.add(label = createLabel(Integer.toString(day)));
                        label.addMouseListener(this);
                    }
                    label.addMouseMotionListener(this);
                }
            }
        }

        /**
         * Finds the column of the 1st: DAY_OF_WEEK runs from 1 (Sunday) to 7, drops by one for
         * Monday-first weeks, and Sunday then wraps to 7. Example: Sunday-first with the 1st on a
         * Wednesday gives offset 4, so cell (0,0) yields 0+0+2-4 = -2 (blank) and (0,3) yields 1.
         * Monday-first with the 1st on a Sunday gives offset 7, so (0,6) yields 1. As a side
         * effect, calendar is left on day 1.
         */
        private int getDay(int row, int column) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            int offset = calendar.get(Calendar.DAY_OF_WEEK);
            if (calendar.getFirstDayOfWeek() == (Calendar.MONDAY))
                offset--;
            if (offset == 0)
                offset = 7;
            return row * 7 + column + 2 - offset;
        }

        /**
         * Recolors the existing cells without rebuilding them. It walks calendar through every
         * numbered day, so afterwards calendar sits on the month's last day.
         */
        private void updateColors() {
            int friday_count = 0;
            boolean expiry_found = false;
            Component[] cmps = days.getComponents();
            for (int i = 0; i < cmps.length; i++) {
                boolean inverse = false;
                Component cmp = cmps[i];
                JLabel day_label = (JLabel) cmp;

                // The column gives the weekday: for Sunday-first weeks, (i % 7) + 1 runs from
                // SUNDAY to SATURDAY. For Monday-first weeks the extra one shifts it, so i = 0
                // gives 2 (MONDAY) and i = 6 gives 1 (SUNDAY).
                int day_of_week = 1 + ((i + (calendar.getFirstDayOfWeek() == Calendar.MONDAY ? 1 : 0)) % 7);
                Color foreground = TRADING_FG;
                Color background = (day_of_week == Calendar.SATURDAY || day_of_week == Calendar.SUNDAY)
                    ? NOT_TRADING_BG
                    : TRADING_BG;
                Border border = EMPTY_BORDER;
                String day_text = day_label.getText().trim();
                if (day_text.length() != 0) {
                    int day = Integer.parseInt(day_text);
                    calendar.set(Calendar.DATE, day);
                    if (!timing.getByTime(calendar.getTimeInMillis()).isTrading()) {
                        foreground = NOT_TRADING_FG;
                    }
                    if (isToday()) {
                        border = TODAY_BORDER;
                    }
                    // a non-trading third Friday moves the expiration to the preceding Thursday
                    if (friday_count == 2 && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                        // Peeks at the next day, then restores the date. If that Friday is
                        // non-trading, the count reaches 3 on this Thursday; the Friday itself
                        // later pushes it to 4, and expiry_found ignores that.
                        calendar.set(Calendar.DATE, day + 1);
                        if (!timing.getByTime(calendar.getTimeInMillis()).isTrading()) {
                            friday_count++;
                        }
                        calendar.set(Calendar.DATE, day);
                    } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                        friday_count++;
                    }
                    // Only the first cell where the count reaches 3 is inverted. Normally that is
                    // the third Friday: in a month whose 1st is a Friday, the Fridays are the 1st,
                    // 8th and 15th, so the 15th is inverted.
                    if (friday_count == 3 && !expiry_found) {
                        expiry_found = true;
                        inverse = true;
                    }
                    if (inner_selected_date != null && isEqualToCalendarDay(inner_selected_date.getTime())) {
                        border = OVER_BORDER;
                    }
                    // A disabled day never gets the hover border, but it keeps the today or
                    // selection border and still receives the inversion below.
                    if (disabled()) {
                        foreground = DISABLED_FG;
                    } else if (armed_day == day) {
                        border = OVER_BORDER;
                    }
                    // The swap draws the expiration day with its colors reversed.
                    if (inverse) {
                        Color c = foreground;
                        foreground = background;
                        background = c;
                    }
                }

                // Blank cells keep the column's weekend or weekday background and the empty
                // border.
                day_label.setBackground(background);
                day_label.setForeground(foreground);
                day_label.setBorder(border);
            }
        }

        /**
         * Tests calendar's current day, so every caller sets calendar's date first. Bounds are
         * inclusive and compared in milliseconds, so a minimum later in the day than a cell's time
         * disables that whole day.
         */
        private boolean disabled() {
            for (DateChecker checker : checkers) {
                if (!checker.isAllowed(calendar.getTime())) {
                    return true;
                }
            }
            boolean minDateConditionPassed = dateSelectorModel.getMinimum() == null ||
                                             calendar.getTime().getTime() >= dateSelectorModel.getMinimum().getTime();
            boolean maxDateConditionPassed = dateSelectorModel.getMaximum() == null ||
                                             calendar.getTime().getTime() <= dateSelectorModel.getMaximum().getTime();
            return !minDateConditionPassed || !maxDateConditionPassed;
        }

        private boolean isToday() {
            return isEqualToCalendarDay(System.currentTimeMillis());
        }

        /**
         * Compares year and day of year in the panel's time zone; inner_temp_calendar is
         * overwritten on each call.
         */
        private boolean isEqualToCalendarDay(long timeMillis) {
            inner_temp_calendar.setTimeInMillis(timeMillis);
            return inner_temp_calendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                inner_temp_calendar.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
        }

        /**
         * Only numbered labels carry this listener. A disabled day is ignored entirely. Otherwise
         * the panel highlights the day, and the outer setDate receives getMonthPanelSelectedDate,
         * which a subclass may extend with a time of day.
         */
        public void mouseClicked(MouseEvent e) {
            JLabel day = (JLabel) (e.getSource());
            // Blank text maps to 0, which the n > 0 test skips.
            int n = day.getText().trim().length() == 0 ? 0 : Integer.parseInt(day.getText().trim());
            if (n > 0) {
                calendar.set(Calendar.DATE, n);
                if (disabled()) {
                    return;
                }
                setSelectedDate(calendar.getTime());
                setDate(getMonthPanelSelectedDate());
                notifyListener(getDate());
            }
        }

        public void mousePressed(MouseEvent e) {}

        public void mouseReleased(MouseEvent e) {}

        /**
         * Sets the hover day and recolors the whole grid; mouseExited resets it to 0, which
         * matches no day.
         */
        public void mouseEntered(MouseEvent e) {
            String day = ((JLabel) e.getSource()).getText().trim();
            armed_day = day.length() == 0 ? 0 : Integer.parseInt(day);
            updateColors();
        }

        public void mouseExited(MouseEvent e) {
            armed_day = 0;
            updateColors();
        }

        public void mouseDragged(MouseEvent e) {}

        public void mouseMoved(MouseEvent e) {}

        /**
         * Draws a single line along the bottom edge and reports a one-pixel bottom inset, so
         * layout reserves room for that line.
         */
        private class WeekBorder implements Border {
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                g.setColor(BORDER_COLOR);
                g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
            }

            public Insets getBorderInsets(Component c) {
                return new Insets(0, 0, 1, 0);
            }

            public boolean isBorderOpaque() {
                return true;
            }
        }
    }
}
