/*
 * Reads a process id from one line of Windows process-list output when that line names the wanted
 * executable.
 */
package com.fenvetro.jnlp.platform.impl.windows;

import com.fenvetro.jnlp.platform.command.AbstractProcessOutputParser;

import java.util.Collection;

public class WindowsProcessOutputParser extends AbstractProcessOutputParser {

    public WindowsProcessOutputParser(String executableName, Collection<String> listOfProcessesOut) {
        super(executableName, true, listOfProcessesOut);
    }

    @Override
    protected Integer parseId(String line) {
        // The text before the last space, trimmed and lowercased, must equal executableName, and
        // the text after it becomes the id; otherwise the result is null.
        int lastSpace = line.lastIndexOf(' ');
        if (lastSpace != -1) {
            String executablePath = line.substring(0, lastSpace).trim().toLowerCase();

            if (executablePath.equals(executableName)) {
                String processId = line.substring(lastSpace + 1).trim();

                return Integer.valueOf(processId);
            }
        }

        return null;
    }

}
