/*
 * Brings the application's most recently shown window to the front when the shared configuration
 * manager reports a new link. Each activator adds its window to a shared list and registers as a
 * listener when the window is shown. On hiding, it unregisters, detaches itself from the window
 * and drops the window from the list.
 */
package com.fenvetro.jnlp.sharedconfig;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

public class SharedConfigurationWindowActivator extends ComponentAdapter implements SharedConfigurationManager.LinkAddedListener {
    /**
     * Index 0 holds the window shown most recently, and every activator reads this one list.
     */
    private static final List<Window> frames = Collections.synchronizedList(new LinkedList<Window>());
    private final Window frame;
    
    public SharedConfigurationWindowActivator(Window componentContainer) {
        this.frame = componentContainer;
        componentContainer.addComponentListener(this);
    }

    public synchronized void newLinkAdded() {
        // The work runs on the Swing event thread, and the lock on frames is held only while
        // reading the first entry.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Window frame;
                synchronized (frames) {
                    frame = !frames.isEmpty() ? frames.get(0) : null;
                }
                Window window = null;
                if (frame != null) {
                    // A visible owned window, such as an open dialog, is preferred over its owner.
                    for (Window w : frame.getOwnedWindows()) { // Search for a visible window owned by the frame
                        if (w.isVisible()) {
                            window = w;
                            break;
                        }
                    }
                    
                    if (window == null) { // Couldn't find, using the frame itself
                        window = frame;
                    }
                }
                
                if (window != null) {
                    if (window instanceof Frame) {
                        Frame f = (Frame)window;
                        // Clears only the iconified bit, so a maximized state is kept on restore.
                        f.setExtendedState(f.getExtendedState() & ~Frame.ICONIFIED);
                    }
    
                    // Activate window
                    boolean alwaysOnTop = window.isAlwaysOnTop();
                    // Going always-on-top for a moment makes toFront raise the window, and the
                    // earlier setting is restored right after.
                    window.setAlwaysOnTop(true);
                    window.toFront();
                    window.setAlwaysOnTop(alwaysOnTop);
                }
            }
        });
    }

    @Override
    public void componentShown(ComponentEvent e) {
        frames.add(0, frame);
        SharedConfigurationManager.getInstance().addLinkAddedListener(this);
    }

    @Override
    public void componentHidden(ComponentEvent e) {
        SharedConfigurationManager.getInstance().removeLinkAddedListener(this);
        // Because the activator detaches here, a window shown again after hiding does not register
        // it again.
        frame.removeComponentListener(this);
        frames.remove(frame);
    }
}
