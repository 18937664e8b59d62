/*
 * A table cell editor on a right-aligned text field that starts editing on a single click. It tags
 * its field with the UIPrefix client property "UpDownEditor".
 */
package com.fenvetro.tos.gui.widgets.updown;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

public class DefaultUpDownEditor
extends DefaultCellEditor
implements UpDownEditor {

    public DefaultUpDownEditor() {
        this(new JTextField());
    }

    public DefaultUpDownEditor(JTextField editingComponent) {
        super(editingComponent);
        setClickCountToStart(1);
        getComponent().putClientProperty("UIPrefix", "UpDownEditor");
        getComponent().setHorizontalAlignment(JTextField.RIGHT);
    }

    public JTextField getComponent() {
        return (JTextField)super.getComponent();
    }
}
