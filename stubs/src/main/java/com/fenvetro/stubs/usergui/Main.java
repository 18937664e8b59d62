/*
 * Stand-in for the user module "usergui", the trading application (a host program that the suit updates and
 * launches; served by the update server replacement as releases/usergui/<version>/usergui.jar): it only shows
 * that it was started, with its arguments, on stdout, in a small window when a display is there (closing it ends
 * the application), and in the file usergui-started.txt of the working directory (the application root).
 */
package com.fenvetro.stubs.usergui;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class Main {
    public static final String STARTED_FILE = "usergui-started.txt";

    public static void main(String[] args) throws IOException {
        String line = "usergui started with arguments " + Arrays.toString(args);
        System.out.println(line);
        Files.write(Paths.get(STARTED_FILE), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));

        if (!GraphicsEnvironment.isHeadless()) {
            SwingUtilities.invokeLater(() -> {
                JFrame frame = new JFrame("usergui");
                JLabel label = new JLabel(line);
                label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
                frame.add(label);
                frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            });
        }
    }
}
