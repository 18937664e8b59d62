/*
 * Example that plays the caller of the widgets library (part 007): the trading application and its
 * look and feel, which register the UI delegates and the keys the widgets read (installUIDefaults),
 * then show the widgets: date selector, up/down controls, dialogs, OK/Cancel bar, collapsible panels,
 * colour picker, split button, slider, rollover table and filterable list.
 */
package com.fenvetro.stubs.widgets;

import com.fenvetro.tos.gui.widgets.ArrowIcon;
import com.fenvetro.tos.gui.widgets.DateTimeSelectorPanel;
import com.fenvetro.tos.gui.widgets.Dialogs;
import com.fenvetro.tos.gui.widgets.DropDownList;
import com.fenvetro.tos.gui.widgets.DropDownPanel;
import com.fenvetro.tos.gui.widgets.JListWithCategories;
import com.fenvetro.tos.gui.widgets.OkCancelPanel;
import com.fenvetro.tos.gui.widgets.PseudoLogarithmicSlider;
import com.fenvetro.tos.gui.widgets.SplitButton;
import com.fenvetro.tos.gui.widgets.ToggleArrowButton;
import com.fenvetro.tos.gui.widgets.colorpicker.ColorPickerListenerAdapter;
import com.fenvetro.tos.gui.widgets.colorpicker.ColorPickers;
import com.fenvetro.tos.gui.widgets.scrollable.floatingheader.ComponentWithFloatingHeaderWrapperPanel;
import com.fenvetro.tos.gui.widgets.table.RolloverTable;
import com.fenvetro.tos.gui.widgets.ui.BasicSplitButtonUI;
import com.fenvetro.tos.gui.widgets.ui.LogarithmicSliderUI;
import com.fenvetro.tos.gui.widgets.updown.DateUpDownControl;
import com.fenvetro.tos.gui.widgets.updown.DoubleUpDownModel;
import com.fenvetro.tos.gui.widgets.updown.IntegerUpDownModel;
import com.fenvetro.tos.gui.widgets.updown.TimeUpDownControl;
import com.fenvetro.tos.gui.widgets.updown.UpDownControl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.table.DefaultTableModel;

public class WidgetsExample {

    public static final TimeZone EXCHANGE_ZONE = TimeZone.getTimeZone("America/New_York");

    /**
     * What the application's look and feel gives the widgets: their UI delegates, the icons of the
     * date selector's buttons and the colours of the trading days.
     */
    public static void installUIDefaults() {
        UIManager.put("DropDownPanelUI", DropDownPanel.DefaultUI.class.getName());
        UIManager.put("ToggleArrowButtonUI", ToggleArrowButton.DefaultUI.class.getName());
        UIManager.put("SplitButtonUI", BasicSplitButtonUI.class.getName());
        UIManager.put("LogarithmicSliderUI", LogarithmicSliderUI.class.getName());

        UIManager.put("prevIcon", new ArrowIcon(ArrowIcon.Direction.LEFT));
        UIManager.put("prevIcon_over", new ArrowIcon(ArrowIcon.Direction.LEFT, true));
        UIManager.put("nextIcon", new ArrowIcon(ArrowIcon.Direction.RIGHT));
        UIManager.put("nextIcon_over", new ArrowIcon(ArrowIcon.Direction.RIGHT, true));
        UIManager.put("rewindIcon", new DoubleArrowIcon(ArrowIcon.Direction.LEFT, false));
        UIManager.put("rewindIcon_over", new DoubleArrowIcon(ArrowIcon.Direction.LEFT, true));
        UIManager.put("forwardIcon", new DoubleArrowIcon(ArrowIcon.Direction.RIGHT, false));
        UIManager.put("forwardIcon_over", new DoubleArrowIcon(ArrowIcon.Direction.RIGHT, true));

        putColor("TradingDays.Foreground", Color.BLACK);
        putColor("TradingDays.Background", Color.WHITE);
        putColor("NotTradingDays.Foreground", new Color(0x9a9a9a));
        putColor("NotTradingDays.Background", new Color(0xececec));
        putColor("WorkdayHeader.Foreground", Color.BLACK);
        putColor("WorkdayHeader.Background", new Color(0xd8e4f0));
        putColor("WeekendHeader.Foreground", new Color(0x606060));
        putColor("WeekendHeader.Background", new Color(0xe4e4e4));
        putColor("DisabledDays.Foreground", new Color(0xc8c8c8));
        putColor("Link.Foreground", new Color(0x1a5fb4));
        putColor("ComboBox.popupBorderColor", new Color(0x7a8a99));
        putColor("DropDownPanel.topBackground", new Color(0xdde6ee));
        putColor("DropDownPanel.Foreground", Color.BLACK);
    }

    private static void putColor(String key, Color color) {
        UIManager.put(key, new ColorUIResource(color));
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            installUIDefaults();
            JFrame frame = new JFrame("Widgets library example");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            Dialogs.registerMainFrame(frame);

            JPanel left = column();
            DateTimeSelectorPanel dateSelector = new DateTimeSelectorPanel(System.currentTimeMillis(), EXCHANGE_ZONE, true);
            JLabel selected = new JLabel(" ");
            dateSelector.setDateSelectionListener(date -> selected.setText("getDate(): " + dateSelector.getDate()));
            left.add(titled("Date selector (" + EXCHANGE_ZONE.getID() + ")", dateSelector));
            left.add(selected);
            left.add(titled("Up/down controls", upDownControls()));
            left.add(titled("Dialogs", dialogButtons(frame)));

            JPanel right = column();
            right.add(titled("Collapsible panels", collapsiblePanels()));
            right.add(titled("Colour picker, split button", pickerAndSplitButton()));
            right.add(titled("Pseudo-logarithmic slider", new QuantitySlider(1, 5000)));
            right.add(titled("Rollover table", new JScrollPane(rolloverTable())));
            right.add(titled("List with categories", listWithCategories()));

            JPanel content = new JPanel(new GridLayout(1, 2, 8, 0));
            content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            content.add(left);
            content.add(right);
            frame.setContentPane(content);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    private static JPanel column() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    private static JComponent titled(String title, JComponent component) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(title));
        panel.add(component, BorderLayout.CENTER);
        return panel;
    }

    private static JComponent upDownControls() {
        JPanel panel = new JPanel(new GridLayout(2, 4, 6, 4));
        panel.add(new JLabel("Quantity"));
        panel.add(new UpDownControl<>(new IntegerUpDownModel(100, 0, 100000, 100), true));
        panel.add(new JLabel("Price"));
        panel.add(new UpDownControl<>(new DoubleUpDownModel(0.05, 0, 10000, 101.25), true));
        panel.add(new JLabel("Date"));
        panel.add(new DateUpDownControl(new Date()));
        panel.add(new JLabel("Time"));
        panel.add(new TimeUpDownControl(new Date()));
        return panel;
    }

    private static JComponent dialogButtons(JFrame frame) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        Icon icon = new ArrowIcon(ArrowIcon.Direction.UP);
        panel.add(button("Error", () -> Dialogs.showError(frame, "The order was rejected.", Dialogs.ERROR_TITLE, icon, false)));
        panel.add(button("Warning", () -> Dialogs.showWarning(frame, "The market is closed.")));
        panel.add(button("Confirm", () -> Dialogs.showConfirm(frame, "Send the order?")));
        panel.add(button("Input", () -> Dialogs.showInput(frame, "Symbol:")));
        panel.add(button("OK/Cancel", () -> {
            JDialog dialog = new JDialog(frame, "Order", true);
            dialog.add(new JLabel("Buy 100 AAPL", JLabel.CENTER), BorderLayout.CENTER);
            dialog.add(OkCancelPanel.createBottomPanel(OkCancelPanel.create(dialog, () -> System.out.println("OK pressed"))),
                BorderLayout.SOUTH);
            dialog.pack();
            Dialogs.centerRelativeTo(dialog, frame);
            Dialogs.showDialog(dialog);
        }));
        return panel;
    }

    private static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        return button;
    }

    private static JComponent collapsiblePanels() {
        DropDownList<String> list = new DropDownList<>();
        for (String[] group : new String[][]{{"Stocks", "AAPL", "MSFT", "IBM"}, {"Futures", "/ES", "/CL"}}) {
            list.createDropDownPanel(group[0], group[0]);
            DefaultListModel<String> model = (DefaultListModel<String>) list.getJList(group[0]).getModel();
            for (int i = 1; i < group.length; i++)
                model.addElement(group[i]);
        }
        list.getDropDown("Futures").setExpanded(false);
        // the floating header of a wrapped panel stays at the top of the scroll pane while its content scrolls
        JPanel orderLines = new JPanel(new GridLayout(0, 1));
        for (String order : new String[]{"BUY 100 AAPL @ 190.00", "SELL 50 MSFT @ 412.00", "BUY 2 /ES @ 5210.25"})
            orderLines.add(new JLabel("  " + order));
        DropDownPanel orders = new DropDownPanel("Orders", new JLabel("  3 working"), orderLines);
        orders.setExpanded(true);
        JPanel panels = column();
        panels.add(list.getContent());
        panels.add(new ComponentWithFloatingHeaderWrapperPanel(orders));
        JScrollPane scrollPane = new JScrollPane(panels);
        scrollPane.setPreferredSize(new Dimension(300, 150));
        return scrollPane;
    }

    private static JComponent pickerAndSplitButton() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        Color[] palette = {Color.RED, Color.ORANGE, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA,
            Color.PINK, Color.GRAY};
        JLabel chosen = new JLabel("colour");
        panel.add(ColorPickers.createColorPickerButton(palette, Color.GREEN, new ColorPickerListenerAdapter() {
            @Override
            public void colorChanged(Color color) {
                chosen.setForeground(color);
            }
        }));
        panel.add(chosen);
        panel.add(new SplitButton(action("Buy"), action("Buy Limit"), action("Buy Stop")));
        return panel;
    }

    private static Action action(String name) {
        return new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
                System.out.println(name);
            }
        };
    }

    private static JComponent rolloverTable() {
        RolloverTable table = new RolloverTable(new DefaultTableModel(
            new Object[][]{{"AAPL", 190.12, 100}, {"MSFT", 410.5, 50}, {"IBM", 171.3, 20}},
            new Object[]{"Symbol", "Last", "Qty"}));
        table.setPreferredScrollableViewportSize(table.getPreferredSize());
        return table;
    }

    private static JComponent listWithCategories() {
        JListWithCategories<String> list = new JListWithCategories<>("All symbols");
        Map<String, Set<String>> groups = new LinkedHashMap<>();
        JListWithCategories.putToMap(groups, "All symbols", "AAPL");
        JListWithCategories.putToMap(groups, "All symbols", "MSFT");
        JListWithCategories.putToMap(groups, "All symbols", "/ES");
        JListWithCategories.putToMap(groups, "Stocks", "AAPL");
        JListWithCategories.putToMap(groups, "Stocks", "MSFT");
        JListWithCategories.putToMap(groups, "Futures", "/ES");
        list.setValues("All symbols", groups);
        list.getJList().setVisibleRowCount(3);
        return list.getJPanel();
    }

    /** A slider of a quantity, 1 to 5000 in steps 1, 2, 3, 5, 10, ... */
    public static class QuantitySlider extends PseudoLogarithmicSlider<Integer> {
        public QuantitySlider(int min, int max) {
            super(min, max);
            setValue(Integer.valueOf(100));
        }

        protected int convertValueToInt(Integer value) {
            return value;
        }

        protected Integer convertIntToValue(int value) {
            return value;
        }
    }

    /** Two arrows side by side (the year buttons of the date selector). */
    private static class DoubleArrowIcon implements Icon {
        private final Icon arrow;

        DoubleArrowIcon(ArrowIcon.Direction direction, boolean over) {
            arrow = new ArrowIcon(direction, over);
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            arrow.paintIcon(c, g, x, y);
            arrow.paintIcon(c, g, x + arrow.getIconWidth() / 2, y);
        }

        public int getIconWidth() {
            return arrow.getIconWidth() * 3 / 2;
        }

        public int getIconHeight() {
            return arrow.getIconHeight();
        }
    }
}
