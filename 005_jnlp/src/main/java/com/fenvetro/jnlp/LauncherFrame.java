/*
 * Builds and drives a small Swing window that reports an update check: a logo, a status label, a
 * progress bar, Retry/Proxy/Exit buttons and a hidden message log. The outer class owns the JFrame
 * and forwards progress and message calls to the inner panel, which posts each change to the Swing
 * event thread. Button presses go back out through the LauncherFrameListener, and closing the
 * window or pressing Exit ends the JVM. The proxy dialog parses and rebuilds "host:port" strings
 * and keeps the last accepted value in proxy_url.
 */
package com.fenvetro.jnlp;

import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

class LauncherFrame {
    /**
     * The top-level window that hosts updater_frame.
     */
    private JFrame main_frame;
    /**
     * Set to null by dispose(), which turns the forwarding methods below into no-ops.
     */
    private UpdaterFrame updater_frame;

    private LauncherFrameListener listener;

    /**
     * Current proxy as "host:port", or empty when cleared. It seeds each proxy dialog and is
     * replaced when the user confirms one.
     */
    private String proxy_url;

    LauncherFrame(String proxy_url, LauncherFrameListener listener) {
        this.proxy_url = proxy_url;
        try {
            // Set before any component is created so that every widget picks up the system look; a
            // failure is only printed and the default look stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        updater_frame = new UpdaterFrame();
        main_frame = createUpdaterFrame(updater_frame);
        main_frame.setVisible(true);
        this.listener = listener;
    }

    public void setListener(LauncherFrameListener listener) {
        this.listener = listener;
    }

    public void dispose() {
        updater_frame = null;

        // Clearing the reference first means any late progress or message calls are dropped rather
        // than sent to a disposed window.
        main_frame.dispose();
    }

    public void addMessage(String text) {
        // May be called from any thread, because UpdaterFrame queues the text change on the event
        // thread.
        if (updater_frame != null)
            updater_frame.addMessage(text);
    }

    public void updateProgress(long size) {
        if (updater_frame != null)
            updater_frame.setProgressSize(size);
    }

    public void setDownloadSize(long size) {
        if (updater_frame != null)
            updater_frame.setDownloadSize(size);
    }

    public void setRetryState(boolean state) {
        if (updater_frame != null)
            updater_frame.retry_button.setEnabled(state);
    }

    private JFrame createUpdaterFrame(UpdaterFrame upf) {
        JFrame f = new JFrame(Utils.getFrameTitle() + " autoupdate");
        Container c = f.getContentPane();
        c.setLayout(new BorderLayout());
        c.add(upf, BorderLayout.CENTER);

        // Packing first gives the frame its real size, which centerFrame needs to compute the
        // offsets.
        f.pack();

        centerFrame(f);
        f.setVisible(false);
        f.setResizable(false);
        // Closing is taken over by the listener below, so the window close button ends the process
        // just like the Exit button.
        f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        f.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exitApplication();
            }
        });
        return f;
    }

    private void centerFrame(JFrame f) {
        // Center our main window
        Rectangle r = f.getBounds();
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // Example: on a 1920x1080 screen a 400x300 frame gets x = (1920-400)/2 = 760 and y =
        // (1080-300)/2 = 390.
        r.x = (d.width - r.width) / 2;
        r.y = (d.height - r.height) / 2;
        f.setBounds(r);
    }

    public void exitApplication() {
        // Ends the JVM directly with status 0 and does not notify the listener.
        System.exit(0);
    }

    private class UpdaterFrame extends JPanel {
        private JProgressBar pbar;

        public JTextArea text;
        public JScrollPane text_pane;

        public JButton retry_button;

        private UpdaterFrame() {
            setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.weightx = 1.0;
            // REMAINDER puts each added component on its own row, so the panel stacks vertically.
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(5, 5, 5, 5);

            InputStream in = null;
            ByteArrayOutputStream out = null;
            try {
                in = getClass().getResourceAsStream(Utils.isTDA() ? "/com/fenvetro/jnlp/tdalogo.png" : "/com/fenvetro/jnlp/toslogo.png");
                out = new ByteArrayOutputStream();
                IOUtils.copyStream(in, out);
            } catch (IOException e) {
                // On a read error the partial bytes are dropped, so the label is built from an
                // empty buffer.
                out.reset();
            } finally {
                IOUtils.close(in);
                IOUtils.close(out);
            }

            JLabel logo = new JLabel(new ImageIcon(out.toByteArray()));
            add(logo, gbc);

            JLabel label = new JLabel("Checking for new version");
            label.setHorizontalAlignment(JLabel.CENTER);
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Clicking the status text shows or hides the log, and re-packing resizes the
                    // frame to fit.
                    text_pane.setVisible(!text_pane.isVisible());
                    main_frame.pack();
                }
            });
            add(label, gbc);
            // Starts with a range of 0..1 until setDownloadSize supplies the real maximum.
            pbar = new JProgressBar(0, 1);
            pbar.setStringPainted(true);
            add(pbar, gbc);
            JPanel panel = createControlPanel();
            add(panel, gbc);
            text = new JTextArea();
            text.setEditable(false);
            text_pane = new JScrollPane(text);
            text_pane.setPreferredSize(new Dimension(200, 100));
            // Only the log pane fills in both directions, so it takes any extra space.
            gbc.fill = GridBagConstraints.BOTH;
            add(text_pane, gbc);

            text_pane.setVisible(false);
        }

        private JPanel createControlPanel() {
            JPanel jp = new JPanel();

            retry_button = new JButton("Retry Update");
            // Disabled at first. The launcher turns it on through setRetryState.
            retry_button.setEnabled(false);
            retry_button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    listener.retryUpdate();
                }
            });
            jp.add(retry_button);


            JButton proxy_settings_button = new JButton("Proxy...");
            proxy_settings_button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ProxySettingsPanel setting_panel = new ProxySettingsPanel(proxy_url);

                    // A return of 0 is OK_OPTION. Cancel or closing the dialog leaves proxy_url
                    // unchanged.
                    if (0 == JOptionPane.showConfirmDialog(UpdaterFrame.this, setting_panel, "Proxy Settings",
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
                        // Can be "" when the host field was left blank, which the listener
                        // receives as the new value.
                        proxy_url = setting_panel.getProxyUrl();
                        listener.proxyChanged(proxy_url);
                    }
                }
            });
            jp.add(proxy_settings_button);

            JButton btn = new JButton("Exit application");
            btn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    exitApplication();
                }
            });
            jp.add(btn);

            return jp;
        }

        public void setDownloadSize(final long size) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // JProgressBar takes an int range, so the byte count is narrowed to int.
                    pbar.setMaximum((int) size);
                }
            });
        }

        public void setProgressSize(final long size) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    pbar.setValue((int) size);
                }
            });
        }

        public void addMessage(final String message) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Rebuilds the whole text on each append and ends every message with a
                    // newline.
                    text.setText(text.getText() + message + "\n");
                }
            });
        }
    }

    private static class ProxySettingsPanel extends JPanel {
        /**
         * Used whenever the port is missing, unparsable or outside 1..65535.
         */
        private static final int DEFAULT_PROXY_PORT = 3128;

        private final JTextField host_field = new JTextField(30);
        private final JTextField port_field = new JTextField(4);

        private ProxySettingsPanel(String proxy_url) {
            setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            // No gridwidth is set, so the two labels and two fields sit left to right on a single
            // row.
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(5, 5, 5, 5);
            add(new JLabel("HTTP Proxy: "), gbc);
            add(host_field, gbc);

            add(new JLabel("Port: "), gbc);
            add(port_field, gbc);

            if (proxy_url != null && proxy_url.length() > 0) {
                int pos = proxy_url.indexOf(':');

                String host = pos >= 0 ? proxy_url.substring(0, pos) : proxy_url;

                int port = -1;
                // Needs at least two characters after the colon. For "proxy:8080" pos is 5 and the
                // length is 10, 5 < 8 passes and the port is 8080; "h:8" fails the check and falls
                // back to 3128.
                if (pos >= 0 && pos < proxy_url.length() - 2) {
                    try {
                        port = Integer.parseInt(proxy_url.substring(pos + 1));
                    } catch (NumberFormatException ignored) {
                    }
                }

                if (port <= 0 || port >= 65536) port = DEFAULT_PROXY_PORT;

                // A value such as ":8080" has an empty host, so both fields stay blank.
                if (host.length() > 0) {
                    host_field.setText(host);
                    port_field.setText(Integer.toString(port));
                }
            }
        }

        public String getProxyUrl() {
            String host = host_field.getText().trim();
            // A blank host means no proxy, whatever the port field says.
            if (host.length() == 0) return "";

            int port = -1;
            try {
                port = Integer.parseInt(port_field.getText().trim());
            } catch (NumberFormatException ignored) {
            }

            if (port <= 0 || port >= 65536) port = DEFAULT_PROXY_PORT;

            // Example: host " proxy " with port "abc" gives "proxy:3128".
            return host + ":" + port;
        }
    }
}
