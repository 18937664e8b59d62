package com.fenvetro.tos.gui.widgets.scrollable.floatingheader;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Instance of this class is provided by {@link ComponentWithHeader} interface implementors.
 * Such class is container for header component utilized by component owning it.
 */
public class ComponentHeaderPanel extends JPanel {
    private final JComponent header;

    public ComponentHeaderPanel(JComponent header) {
        super(null);

        if (header == null)
            throw new IllegalArgumentException("Header component cannot be null");

        this.header = header;

        setOpaque(false); //Panel is transparent in order to show header of underlying object
        add(header);
    }

    public JComponent getHeaderComponent() {
        return header;
    }

    @Override
    public Dimension getPreferredSize() {
        return header.getPreferredSize();
    }

    @Override
    public Dimension getMinimumSize() {
        return header.getMinimumSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return header.getMaximumSize();
    }

    /**
     * Drop down header panel will resize it's content
     */
    @Override
    public void doLayout() {
        if (getComponentCount() == 1 && getComponent(0) == header) {
            //Just one component added
            header.setBounds(0, 0, getWidth(), getHeight());
        } else {
            header.setSize(getSize());
        }
    }
}
