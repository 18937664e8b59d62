/*
 * Stand-in for JDIC (org.jdesktop.jdic), which no registry serves: a small working replacement
 * written from its callers in this tree (com.fenvetro.tos.gui.util.ErrorReportSender).
 * A mail message that Desktop.mail opens in the system mail client.
 */
package org.jdesktop.jdic.desktop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Message {

    private final List<String> toAddrs = new ArrayList<>();
    private String subject = "";
    private String body = "";
    private final List<String> attachments = new ArrayList<>();

    public void setToAddrs(List<?> addrs) {
        toAddrs.clear();
        for (Object addr : addrs)
            toAddrs.add(addr.toString());
    }

    public void setSubject(String subject) {
        this.subject = subject == null ? "" : subject;
    }

    public void setBody(String body) {
        this.body = body == null ? "" : body;
    }

    /**
     * @param attachments paths of the files to attach
     * @throws IOException if one is not a readable file
     */
    public void setAttachments(List<?> attachments) throws IOException {
        List<String> files = new ArrayList<>();
        for (Object attachment : attachments) {
            File file = new File(attachment.toString());
            if (!file.isFile() || !file.canRead())
                throw new IOException("Cannot attach " + file + ": not a readable file");
            files.add(file.getAbsolutePath());
        }
        this.attachments.clear();
        this.attachments.addAll(files);
    }

    List<String> getToAddrs() {
        return toAddrs;
    }

    String getSubject() {
        return subject;
    }

    String getBody() {
        return body;
    }

    List<String> getAttachments() {
        return attachments;
    }
}
