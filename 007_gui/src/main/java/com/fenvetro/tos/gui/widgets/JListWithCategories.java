/*
 * Joins an editable combo box and a list in one panel. The combo holds category names and also
 * works as a search field. The list shows all items, one category's items, or the items that match
 * typed words. setValues must run before any filtering: it stores the category map, builds the
 * sorted union of all items and an upper-case search string per item, and fills the combo. Each
 * text edit in the combo refilters the list. Combo changes made by replace run inside the
 * EventController, and filterItems skips its work while the controller is busy.
 */
package com.fenvetro.tos.gui.widgets;

import com.fenvetro.tos.gui.util.EventController;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * List of some generic objects with support of categories.
 */
public class JListWithCategories<T> implements ActionListener, FocusListener {

    private final JComboBox<String> categoryCombo = new JComboBox<>();
    private final JList<T> items;
    private final JScrollPane scrollPane;

    private final JPanel panel = new JPanel(new BorderLayout());
    private final String lookupTitle;
    /**
     * Category whose name is left out of every item's search string, so typing it does not match
     * its members by word search.
     */
    private String noSearchGroupName;
    private Map<String, Set<T>> groupByName;
    /**
     * Per item: its toString plus the names of the groups holding it, upper-cased; rebuilt
     * whenever allItems is.
     */
    private Map<T, String> searchStrings;
    private List<T> allItems;

    private final JTextComponent comboEditor;

    private EventController ec = new EventController();
    /**
     * Sorts by toString by default; getAllItems and filterItems both sort with whichever
     * comparator is current.
     */
    private Comparator<T> itemComparator = new Comparator<T>() {
        @Override
        public int compare(T o1, T o2) {
            return o1.toString().compareTo(o2.toString());
        }
    };

    public JListWithCategories(String lookupTitle) {
        // filterItems casts the list model to DefaultListModel, so a list passed to the other
        // constructor needs that model type as well.
        this(lookupTitle, new JList<T>(new DefaultListModel()));
    }

    @SuppressWarnings("unchecked")
    public JListWithCategories(String lookupTitle, JList<T> jList) {
        this.lookupTitle = lookupTitle;
        items = jList;
        panel.add(categoryCombo, BorderLayout.NORTH);
        scrollPane = new JScrollPane(items, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        panel.add(scrollPane, BorderLayout.CENTER);

        categoryCombo.setEditable(true);

        categoryCombo.addActionListener(this);
        comboEditor = (JTextComponent) categoryCombo.getEditor().getEditorComponent();
        comboEditor.addFocusListener(this);
        // Every insert or removal refilters using the combo's whole current text.
        comboEditor.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                String text;
                try {
                    text = comboEditor.getDocument().getText(0, comboEditor.getDocument().getLength());
                } catch (BadLocationException ble) {
                    throw new IllegalStateException(ble);
                }
                filterItems(text);
            }
        });
    }

    /**
     * The map itself is kept, so a caller who later changes it can call updateValues to rebuild
     * the item list and search strings.
     */
    public void setValues(String noSearchGroupName, Map<String, Set<T>> groupByName) {
        this.noSearchGroupName = noSearchGroupName;
        this.groupByName = groupByName;
        allItems = getAllItems();
        searchStrings = createSearchString();
        categoryCombo.removeAllItems();
        for (String categoryName : this.groupByName.keySet()) {
            categoryCombo.addItem(categoryName);
        }
        // Selecting the title shows every item, even though the title is not one of the combo
        // entries.
        categoryCombo.setSelectedItem(lookupTitle);
        filterItems();
    }

    /**
     * Needs setValues first, since it reads groupByName and noSearchGroupName.
     */
    public void updateValues() {
        allItems = getAllItems();
        searchStrings = createSearchString();
        filterItems();
    }

    /**
     * Shows all components fo selected category. Can be used at initialization to show initial text
     */
    private void filterItems() {
        final Object selectedItem = categoryCombo.getSelectedItem();
        if (selectedItem == null) {
            return;
        }
        String selected = selectedItem.toString();
        filterItems(selected);
    }

    /**
     * The title matches ignoring case and shows all items; an exact, case-sensitive group name
     * shows that group; any other text is treated as search words.
     */
    private void filterItems(String selected) {
        if (ec.busy()) {
            return;
        }

        final List<T> activeItems;
        if (selected.equalsIgnoreCase(lookupTitle)) {
            activeItems = new ArrayList<T>(allItems);
        } else if (isGroupName(selected)) {
            activeItems = new ArrayList<T>(groupByName.get(selected));
        } else {
            activeItems = findItems(selected);
        }

        Collections.sort(activeItems, itemComparator);

        // Saved before the model is cleared; items that survive the rebuild are selected again and
        // scrolled into view.
        final Object[] selectedItems = items.getSelectedValues();
        DefaultListModel<T> model = (DefaultListModel) items.getModel();
        model.removeAllElements();
        for (T item : activeItems) {
            model.addElement(item);
        }

        for (Object selectedItem : selectedItems) {
            int index = model.indexOf(selectedItem);
            if (index >= 0) {
                items.addSelectionInterval(index, index);
                items.ensureIndexIsVisible(index);
            }
        }
    }

    private boolean isGroupName(String same) {
        return groupByName.containsKey(same);
    }


    /**
     * An item matches only if its search string contains every word. For example, "red car" splits
     * into RED and CAR, and an item "Car" in group "Red" has the search string "CAR RED", so it
     * matches. Empty text yields one empty word, which every item contains.
     */
    private List<T> findItems(String mask) {
        List<T> items = new ArrayList<T>();
        String[] subMasks = mask.toUpperCase().split(" ");
        for (T item : allItems) {
            boolean is_proper = true;
            // Never null, because searchStrings was built from the same allItems.
            String helper = searchStrings.get(item);
            for (String submask : subMasks) {
                if (!helper.contains(submask)) {
                    is_proper = false;
                    break;
                }
            }
            if (is_proper) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * After the list is filtered to a chosen group, the group name is replaced by empty text. The
     * EventController keeps that change from refiltering, so the group's items stay listed under
     * an empty field.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == categoryCombo) {
            filterItems();
            replace(new ShouldReplace() {
                @Override
                public boolean shouldReplace(String string) {
                    return isGroupName(string);
                }
            }, "");
        }
    }

    public void setSelectedValue(Object item) {
        items.setSelectedValue(item, true);
    }

    private Map<T, String> createSearchString() {
        Map<T, String> itemToSearchString = new HashMap<T, String>();
        for (T item : allItems) {
            // An item "Car" in groups "Red" and noSearchGroupName becomes "CAR RED".
            StringBuilder helper = new StringBuilder(item.toString());
            for (Map.Entry<String, Set<T>> entry : groupByName.entrySet()) {
                String groupName = entry.getKey();
                if (!groupName.equals(noSearchGroupName)) {
                    if (entry.getValue().contains(item)) {
                        helper.append(" ").append(groupName);
                    }
                }
            }
            itemToSearchString.put(item, helper.toString().toUpperCase());
        }
        return itemToSearchString;
    }

    private List<T> getAllItems() {
        // The set removes items that appear in several groups, so duplicates collapse by the
        // items' equals and hashCode.
        Set<T> set = new HashSet<T>();
        for (Set<T> values : groupByName.values()) {
            set.addAll(values);
        }
        List<T> allItems = new ArrayList<T>(set);
        Collections.sort(allItems, itemComparator);
        return allItems;
    }

    public void focusGained(FocusEvent e) {
        if (e.getSource() == comboEditor) {
            // Clears the title text on focus so the user can start typing a search.
            if (categoryCombo.getSelectedItem().equals(lookupTitle)) {
                comboEditor.setText("");
            }
        }
    }

    public void focusLost(FocusEvent e) {
        if (e.getSource() == comboEditor || e.getSource() == categoryCombo) {
            // Puts the title back if the field is left empty; the change runs inside the
            // EventController, so the list is not refiltered.
            replace(new ShouldReplace() {
                @Override
                public boolean shouldReplace(String string) {
                    return string.isEmpty();
                }
            }, lookupTitle);
        }
    }

    /**
     * Creates the category's set the first time the category is used, then adds the item; adding a
     * duplicate has no effect.
     */
    public static <T> void putToMap(Map<String, Set<T>> map, String category, T item) {
        Set<T> row = map.get(category);
        if (row == null) {
            row = new HashSet<T>();
            map.put(category, row);
        }
        row.add(item);
    }

    private interface ShouldReplace {
        boolean shouldReplace(String string);
    }

    private void replace(ShouldReplace shouldReplace, String newValue) {
        // Assumes the combo's selected item is a String, which holds for the category names and
        // typed text this class puts there.
        String text = (String) categoryCombo.getSelectedItem();
        if (shouldReplace.shouldReplace(text)) {
            ec.enter();
            try {
                categoryCombo.setSelectedItem(newValue);
            } finally {
                ec.leave();
            }
        }
    }

    public JPanel getJPanel() {
        return panel;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    public JList getJList() {
        return items;
    }

    public JComboBox getCategoryCombo() {
        return categoryCombo;
    }

    /**
     * Only affects later sorts; the list currently shown is not re-sorted.
     */
    public void setItemComparator(Comparator<T> itemComparator) {
        this.itemComparator = itemComparator;
    }
}
