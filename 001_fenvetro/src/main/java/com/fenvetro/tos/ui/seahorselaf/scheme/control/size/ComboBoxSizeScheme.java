/*
 * Groups the size parts of a combo box into one immutable object: the editor's text input sizes,
 * the arrow button's sizes and the gap between them. Each part may be null, so callers must check
 * the result of every getter before using it.
 */
package com.fenvetro.tos.ui.seahorselaf.scheme.control.size;

import org.jetbrains.annotations.Nullable;

/**
 * Sizes of a combo box: its editor, its arrow button and the gap between them (font-size units).
 */
public class ComboBoxSizeScheme {

    @Nullable
    private final TextInputSizeScheme editorSizeScheme;
    @Nullable
    private final ButtonSizeScheme arrowButtonSizeScheme;
    /**
     * A boxed Float, so that null can mean no gap was given, which is distinct from an explicit
     * zero.
     */
    @Nullable
    private final Float arrowButtonGap;

    public ComboBoxSizeScheme(@Nullable TextInputSizeScheme editorSizeScheme,
                              @Nullable ButtonSizeScheme arrowButtonSizeScheme, @Nullable Float arrowButtonGap)
    {
        this.editorSizeScheme = editorSizeScheme;
        this.arrowButtonSizeScheme = arrowButtonSizeScheme;
        this.arrowButtonGap = arrowButtonGap;
    }

    @Nullable
    public TextInputSizeScheme getEditorSizeScheme() {
        return editorSizeScheme;
    }

    @Nullable
    public ButtonSizeScheme getArrowButtonSizeScheme() {
        return arrowButtonSizeScheme;
    }

    @Nullable
    public Float getArrowButtonGap() {
        return arrowButtonGap;
    }
}
