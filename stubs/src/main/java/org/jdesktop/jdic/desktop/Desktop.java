/*
 * Stand-in for JDIC (org.jdesktop.jdic), which no registry serves: a small working replacement
 * written from its callers in this tree (com.fenvetro.tos.gui.util.ErrorReportSender).
 * Opens a message in the system mail client through java.awt.Desktop and a mailto: URI.
 */
package org.jdesktop.jdic.desktop;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Desktop {

    private Desktop() {}

    public static void mail(Message message) throws IOException {
        java.awt.Desktop.getDesktop().mail(URI.create(toMailtoUri(message)));
    }

    /**
     * A mailto: URI carries no files: the paths of the attachments are listed at the end of the body.
     */
    static String toMailtoUri(Message message) {
        StringBuilder body = new StringBuilder(message.getBody());
        if (!message.getAttachments().isEmpty()) {
            body.append("\n\nAttach:");
            for (String file : message.getAttachments())
                body.append('\n').append(file);
        }
        return "mailto:" + encode(String.join(",", message.getToAddrs()))
            + "?subject=" + encode(message.getSubject()) + "&body=" + encode(body.toString());
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("%40", "@").replace("%2C", ",");
    }
}
