/*
 * Extracts numeric process ids from the text lines of a process-listing command, such as a table
 * of processes. parse() checks that the first line is a header with exactly two
 * whitespace-separated columns, then passes each later non-blank line to the subclass's parseId.
 * When ignoreCase is set, both the executable name and every line are lowercased, so subclasses
 * can compare the two directly.
 */
package com.fenvetro.jnlp.platform.command;

import com.fenvetro.jnlp.utils.Logger;

import java.util.Collection;
import java.util.LinkedList;

public abstract class AbstractProcessOutputParser {
    protected final String executableName;
    private final boolean ignoreCase;
    private final Collection<String> listOfProcessesOut;

    /**
     * The output lines are kept as given and are only read when parse() runs; each call walks them
     * again.
     */
    protected AbstractProcessOutputParser(final String executableName, final boolean ignoreCase,
                                          final Collection<String> listOfProcessesOut) {
        // This is lowercased here because parse() lowercases each line the same way, so a subclass
        // match on executableName works regardless of case.
        this.executableName = ignoreCase ? executableName.toLowerCase() : executableName;
        this.ignoreCase = ignoreCase;
        this.listOfProcessesOut = listOfProcessesOut;
    }

    /**
     * Returns ids in line order; a bad header, or no lines at all, gives an empty list.
     */
    public Collection<Integer> parse() {
        boolean title = true;

        final Collection<Integer> ids = new LinkedList<>();
        for (String line : listOfProcessesOut) {
            line = line.trim();
            if (this.ignoreCase) {
                line = line.toLowerCase();
            }

            if (!title) {
                if (line.length() == 0) {
                    continue;
                }

                try {
                    // A null id means the subclass rejected the line, for example because it is
                    // for another executable; a NumberFormatException only skips that line.
                    final Integer id = parseId(line);
                    if (id != null) {
                        ids.add(id);
                    }
                } catch (NumberFormatException nfe) {
                    Logger.getInstance().out("AbstractProcessOutputParser: Exception while process output for line: " + line, nfe);
                }
            } else {
                //split row by 1 or more spaces
                final String[] header = line.split("\\s+");

                //column number
                if (header.length != 2) {
                    // A header with any other column count, for example "Image Name PID" with
                    // three, stops parsing and returns nothing. An empty first line splits into
                    // one empty column, so it also stops here.
                    break;
                }

                title = false;
            }
        }
        return ids;
    }

    /**
     * Called only for trimmed, non-empty data lines, already lowercased when ignoreCase is set;
     * returns null to skip a line.
     */
    protected abstract Integer parseId(final String line);

}
