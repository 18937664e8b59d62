/*
 * Combo box editor whose text field is a suit text field of the combo-editor type, so editable
 * combos get the suit input styling.
 */
package com.fenvetro.suit.ui.controls;

import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class SchwabSuitComboBoxEditor extends BasicComboBoxEditor {

    @Override
    protected JTextField createEditorComponent() {
        SchwabSuitTextField editor = new SchwabSuitTextField(SchwabSuitTextField.Type.COMBOBOX_EDITOR);
        return editor;
    }

    @Override
    public SchwabSuitTextField getEditorComponent() {
        // The cast relies on createEditorComponent returning a suit text field.
        return (SchwabSuitTextField) super.getEditorComponent();
    }

    /**
     * The UIResource marker lets Swing treat this editor as installed by the UI, so it is replaced
     * when the UI is reinstalled.
     */
    public static class EditorUIResource extends SchwabSuitComboBoxEditor implements javax.swing.plaf.UIResource {
    }
}
