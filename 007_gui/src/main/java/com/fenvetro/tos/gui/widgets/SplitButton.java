package com.fenvetro.tos.gui.widgets;

import com.fenvetro.tos.gui.widgets.ui.SplitButtonUI;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Split button widget. It is a composite widget consisting of two components:
 * <ul>
 * <li>A regular button known from toolbar.</li>
 * <li>An arrow button known from combobox.</li>
 * </ul>
 * Both components are represented with actions:
 * <ul>
 * <li>{@code mainAction} - is an action which is executable on the left button.</li>
 * <li>{@code secondaryActions} - are actions which are shown in popup which is
 * displayed on the arrow button click. Although this parameter is mandatory
 * (i.e. it must be never null) this popup may contain no entries at all (if
 * the array is empty).</li>
 * </ul>
 */
public class SplitButton extends JComponent {

    public static final String PROPERTY_ENABLED = "enabled";
    public static final String UI_CLASS_ID = "SplitButtonUI";

    private Action mainAction;
    private Action[] secondaryActions;

    public SplitButton(Action mainAction, Action... secondaryActions) {
        this.mainAction = mainAction;
        this.secondaryActions = secondaryActions;
        updateUI();
    }

    @Override
    public String getUIClassID() {
        return UI_CLASS_ID;
    }

    public Action[] getSecondaryActions() {
        return secondaryActions;
    }

    public Action getMainAction() {
        return mainAction;
    }

    @Override
    public void updateUI() {
        setUI(UIManager.getUI(this));
    }

    public boolean isPopupVisible() {
        return ((SplitButtonUI) ui).isPopupVisible();
    }
}
