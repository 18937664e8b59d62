package com.fenvetro.tos.gui.widgets;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * JUpperCaseTextField is a text field that converts entered text
 * to upper case, except for the characters 'w', 'p' and 'r'.
 *
 * @see JTextField
 */
public class JUpperCaseTextField extends JTextField {

    private static final String PROPERTY_UPPER_CASE_TEXT_FIELD = "UpperCaseTextField";

    // Characters that are kept in lower case
    private static Set<Character> chars = new HashSet<>();

    static {
        chars.add('w');
        chars.add('p');
        chars.add('r');
    }

    /**
     * Creates a new instance of UpperCaseTextField.
     */
    public JUpperCaseTextField() {
        this(0);
    }

    /**
     * Creates a new instance of UpperCaseTextField with the
     * specified number of columns.
     *
     * @param cols the number of columns to use to calculate
     *             the preferred width
     */
    public JUpperCaseTextField(int cols) {
        super(cols);
        initUpperCaseTextField(this);
    }

    public static void initUpperCaseTextField(JTextField field) {
        configureKeymap(field);
        field.putClientProperty(PROPERTY_UPPER_CASE_TEXT_FIELD, Boolean.TRUE);
    }

    private static void configureKeymap(JTextField field) {
        addKeyAction(field, KeyEvent.VK_W, 'w');
        addKeyAction(field, KeyEvent.VK_P, 'p');
        addKeyAction(field, KeyEvent.VK_R, 'r');
        field.getKeymap().setDefaultAction(new DefaultAction());
    }

    private static void addKeyAction(JTextField field, int keyCode, char actionChar) {
        field.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(keyCode, KeyEvent.CTRL_MASK),
            new UpperCharManager(actionChar));
    }

    /**
     * Creates a default implementation of the model to be used
     * at construction if one isn't explicitly given.  An instance of
     * UpperCaseDocument is returned.
     *
     * @return the default model implementation
     */
    @Override
    protected Document createDefaultModel() {
        return new UpperCaseDocument();
    }

    /**
     * UpperCaseDocument is a subclass of PlainDocument
     * which overrides the insertString method to
     * convert the inserted strings into uppercase.
     *
     * @see Document
     * @see PlainDocument
     */
    public static class UpperCaseDocument extends PlainDocument {

        /**
         * Insert a new string into the document. If
         * the inserted string is not <code>null</code>,
         * convert it to uppercase and pass it on to
         * the superclass PlainDocument's insertString method.
         *
         * @param offs the starting offset &gt;= 0
         * @param str  the string to insert; does nothing with
         *             <code>null</code> values
         * @param a    the attributes for the inserted content
         * @see PlainDocument
         */
        @Override
        public void insertString(int offs, String str, AttributeSet a)
            throws BadLocationException {
            if (str == null) {
                return;
            }
            super.insertString(offs, upperCaseString(str), a);
        }
    } // class UpperCaseDocument

    public static String upperCaseString(String str) {
        char[] upper = str.toCharArray();
        for (int i = upper.length; --i >= 0; ) {
            if (!chars.contains(new Character(upper[i]))) {
                upper[i] = Character.toUpperCase(upper[i]);
            }
        }
        return new String(upper);
    }

    private static class UpperCharManager extends AbstractAction {
        private final char c;

        UpperCharManager(char c) {
            this.c = c;
        }

        public void actionPerformed(ActionEvent ae) {
            if (ae.getSource() instanceof JTextComponent) {
                JTextComponent textComponent = (JTextComponent) ae.getSource();
                if (isUpperCaseTextField(textComponent)) {
                    textComponent.replaceSelection(new String(new char[]{c}));
                }
            }
        }
    }

    private static boolean isUpperCaseTextField(JComponent textComponent) {
        return Boolean.TRUE.equals(textComponent.getClientProperty(PROPERTY_UPPER_CASE_TEXT_FIELD));
    }

    private static class DefaultAction extends DefaultEditorKit.DefaultKeyTypedAction {

        public void actionPerformed(ActionEvent ae) {
            JTextComponent target = getTextComponent(ae);
            if (!isUpperCaseTextField(target)) {
                super.actionPerformed(ae);
            } else if ((ae != null)) {
                if ((!target.isEditable()) || (!target.isEnabled())) {
                    return;
                }
                String content = ae.getActionCommand();
                int mod = ae.getModifiers();
                if ((content != null) && (!content.isEmpty()) &&
                    ((mod & ActionEvent.CTRL_MASK) == (mod & ActionEvent.ALT_MASK))) {
                    char[] cs = content.toCharArray();
                    if (cs[0] >= 0x20 && cs[0] != 0x7F) {
                        cs[0] = Character.toUpperCase(cs[0]);
                        target.replaceSelection(new String(cs));
                    }
                }
            }
        }
    }

}
