package com.fenvetro.tos.ui.seahorselaf.commonui.combobox;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Base popup of the Seahorse combo boxes; subclasses give it its popup menu UI and list colors.
 */
public abstract class AbstractSeahorseComboPopup extends BasicComboPopup {

    protected AbstractSeahorseComboPopup(JComboBox<Object> combo) {
        super(combo);
    }

    /**
     * Rows of the list's fixed cell height, where it has one (the renderer's height otherwise).
     */
    @Override
    protected int getPopupHeightForRowCount(int maxRowCount) {
        int cellHeight = list.getFixedCellHeight();
        if (cellHeight <= 0) {
            return super.getPopupHeightForRowCount(maxRowCount);
        }
        int rowCount = Math.min(maxRowCount, comboBox.getItemCount());
        return rowCount > 0 ? rowCount * cellHeight : comboBox.getHeight();
    }
}
