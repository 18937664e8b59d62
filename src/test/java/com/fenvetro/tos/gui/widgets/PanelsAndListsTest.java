/*
 * Covers three widgets. DropDownPanel's arrow button shows or hides its content and fires EXPANDED
 * and COLLAPSED action commands. DropDownList holds such panels, each with a JList.
 * JListWithCategories has a combo box that both picks a category and filters items by typed words.
 * A separate test places a panel in a floating-header wrapper inside a scroll pane to check that
 * the header stays at the top of the view.
 */
package com.fenvetro.tos.gui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenvetro.tos.gui.Swing;
import com.fenvetro.tos.gui.widgets.scrollable.floatingheader.ComponentWithFloatingHeaderWrapperPanel;

/** The collapsible panels and the filterable list with categories. */
class PanelsAndListsTest {

    /**
     * Installs the caller's UI defaults before any widget here is created.
     */
    @BeforeAll
    static void callerDefaults() {
        Swing.init();
    }

    @Test
    void theArrowButtonExpandsAndCollapsesTheContentAndTellsTheListeners() throws Exception {
        JLabel content = new JLabel("BUY 100 AAPL");
        // Takes a title, a summary component and the content. The content sits inside a holder, so
        // its visibility is read from the parent.
        DropDownPanel panel = Swing.call(() -> new DropDownPanel("Orders", new JLabel("1 working"), content));
        List<String> events = new ArrayList<>();
        panel.addActionListener(e -> events.add(e.getActionCommand()));
        ToggleArrowButton arrow = Swing.find(panel, ToggleArrowButton.class, b -> true);

        // The panel starts collapsed, with the content's parent hidden.
        assertFalse(content.getParent().isVisible());
        Swing.edt(arrow::doClick);
        assertTrue(panel.isExpanded());
        assertTrue(content.getParent().isVisible());
        Swing.edt(arrow::doClick);
        assertFalse(content.getParent().isVisible());
        // Each click fires one action event, carrying the state the panel has just entered.
        assertEquals(Arrays.asList(DropDownPanel.EXPANDED, DropDownPanel.COLLAPSED), events);
        assertTrue(panel.getHeaderHeight() > 0);

        // Calls the no-argument constructor on the event thread.
        DropDownList<String> list = Swing.call(DropDownList::new);
        Swing.edt(() -> list.createDropDownPanel("stocks", "Stocks"));
        // A panel created through the list starts expanded, unlike a DropDownPanel built directly.
        assertTrue(list.getDropDown("stocks").isExpanded());
        JList<String> stocks = list.getJList("stocks");
        ((DefaultListModel<String>) stocks.getModel()).addElement("AAPL");
        stocks.setSelectedIndex(0);
        assertEquals("AAPL", list.getSelectedValue());
    }

    @Test
    void aWrappedPanelKeepsItsHeaderInViewAndCollapsingScrollsBackToIt() throws Exception {
        // Twenty rows make the expanded panel far taller than the 120-pixel viewport, which leaves
        // room to scroll.
        JPanel rows = new JPanel(new java.awt.GridLayout(0, 1));
        for (int i = 0; i < 20; i++)
            rows.add(new JLabel("order " + i));
        DropDownPanel orders = Swing.call(() -> new DropDownPanel("Orders", null, rows));
        JScrollPane scrollPane = Swing.call(() -> {
            orders.setExpanded(true);
            JPanel above = new JPanel();
            // A 100-pixel block above the panel puts the panel's top at y = 100 in the column.
            above.setPreferredSize(new Dimension(200, 100));
            JPanel column = new JPanel();
            column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
            column.add(above);
            column.add(new ComponentWithFloatingHeaderWrapperPanel(orders));
            JScrollPane pane = new JScrollPane(column);
            pane.setPreferredSize(new Dimension(240, 120));
            JFrame frame = new JFrame();
            frame.add(pane);
            frame.pack();
            return pane;
        });
        // The wrapper keeps this header in view while the panel's body scrolls past.
        JPanel header = (JPanel) orders.getComponentScrollableHeaderPanel().getHeaderComponent();

        // Scrolls the view 100 pixels past the panel's top edge. header.getY() is measured inside
        // the panel, so a header pinned to the top of the view sits at 100.
        Swing.edt(() -> scrollPane.getVerticalScrollBar().setValue(200));
        assertEquals(100, header.getY()); // at the top of the view: 200 - 100 above the panel

        Swing.edt(() -> orders.setExpanded(false));
        // Collapsing scrolls back until the panel's top, at y = 100 in the column, is the top of
        // the view.
        assertEquals(100, scrollPane.getVerticalScrollBar().getValue());
        // The frame was packed but never shown, and disposing it frees its resources.
        Swing.edt(() -> ((JFrame) scrollPane.getTopLevelAncestor()).dispose());
    }

    @Test
    void aCategoryShowsItsItemsAndTypedWordsFilterByNameAndCategory() throws Exception {
        // The argument names the category that holds every item.
        JListWithCategories<String> list = Swing.call(() -> new JListWithCategories<>("All"));
        Map<String, Set<String>> groups = new LinkedHashMap<>();
        for (String symbol : new String[]{"AAPL", "MSFT", "/ES", "/CL"})
            JListWithCategories.putToMap(groups, "All", symbol);
        JListWithCategories.putToMap(groups, "Stocks", "AAPL");
        JListWithCategories.putToMap(groups, "Stocks", "MSFT");
        JListWithCategories.putToMap(groups, "Futures", "/ES");
        JListWithCategories.putToMap(groups, "Futures", "/CL");
        Swing.edt(() -> list.setValues("All", groups));
        // Items are listed in sorted order, and '/' sorts before letters, so the futures come
        // first.
        assertEquals(Arrays.asList("/CL", "/ES", "AAPL", "MSFT"), items(list));

        Swing.edt(() -> list.getCategoryCombo().setSelectedItem("Futures"));
        assertEquals(Arrays.asList("/CL", "/ES"), items(list));

        JTextComponent editor = (JTextComponent) list.getCategoryCombo().getEditor().getEditorComponent();
        // The typed words match the category name and part of one item name, leaving a single
        // stock. Matching ignores case, since "stocks" finds Stocks.
        Swing.edt(() -> editor.setText("stocks ms"));
        assertEquals(Collections.singletonList("MSFT"), items(list));
    }

    /**
     * Reads the shown JList's model as strings, in display order.
     */
    private static List<String> items(JListWithCategories<String> list) {
        ListModel<?> model = list.getJList().getModel();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++)
            items.add(model.getElementAt(i).toString());
        return items;
    }
}
