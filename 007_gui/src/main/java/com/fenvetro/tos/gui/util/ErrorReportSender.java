/*
 * Wraps a JDIC mail Message: the setters fill in recipients, subject, body and attachments, and
 * sendReport passes the message to the desktop's default mail client, refusing on any operating
 * system other than Windows.
 */
package com.fenvetro.tos.gui.util;

import com.fenvetro.logging.Logging;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.OsTypeProvider;

import java.io.IOException;
import java.util.List;

import org.jdesktop.jdic.desktop.Desktop;
import org.jdesktop.jdic.desktop.Message;

/**
 * Helper class for sending ErrorReports
 *
 * @see org.jdesktop.jdic.desktop.Message
 */

public class ErrorReportSender {

    /**
     * Logs under the ErrorReportBuilder category, so its messages appear together with the
     * builder's.
     */
    private static final Logging log = Logging.getLogging(ErrorReportBuilder.class);

    private Message message;

    public ErrorReportSender() {
        message = new Message();
    }

    public void setToAddresses(List adresses) {
        message.setToAddrs(adresses);
    }

    public void setSubject(String subject) {
        message.setSubject(subject);
    }

    public void setBody(String body) {
        message.setBody(body);
    }

    public void setAttachments(List attechments) {
        try {
            message.setAttachments(attechments);
        } catch (IOException e) {
            // The exception itself is not logged and the method returns normally, so callers
            // cannot tell the attachment step failed.
            log.error("Can not attach error report file.");
        }
    }

    /**
     * Launches system default mail client using native API
     * to send error report.
     */
    public void sendReport() throws Exception {
        // The check runs before anything is handed to the mail client, and the caller gets a plain
        // Exception.
        if (OsType.WINDOWS != OsTypeProvider.INSTANCE.getCurrentOsType()) {
            throw new Exception("Default mail client can be launched only under Windows");
        }

        Desktop.mail(message);
    }
}
