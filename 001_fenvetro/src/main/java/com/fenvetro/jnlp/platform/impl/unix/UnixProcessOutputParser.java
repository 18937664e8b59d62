package com.fenvetro.jnlp.platform.impl.unix;

import com.fenvetro.jnlp.platform.command.AbstractProcessOutputParser;

import java.util.Collection;

/**
 * Extension of {@link AbstractProcessOutputParser} for Unix specific process output parsing.
 */
public class UnixProcessOutputParser extends AbstractProcessOutputParser {

    public UnixProcessOutputParser(String executableName, Collection<String> listOfProcessesOut) {
        super(executableName, false, listOfProcessesOut);
    }

    @Override
    protected Integer parseId(String line) {
        int firstSpace = line.indexOf(' ');
        if (firstSpace != -1) {
            String executablePath = line.substring(firstSpace + 1).trim();
            if (executablePath.startsWith(executableName)) {
                // we found this process in list of running processes
                String processId = line.substring(0, firstSpace).trim();
                return Integer.valueOf(processId);
            }
        }
        return null;
    }

}
