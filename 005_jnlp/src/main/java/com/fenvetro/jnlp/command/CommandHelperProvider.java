/*
 * Singleton mapping each OsType to its CommandHelper. Windows, Mac and Linux each get one helper,
 * created once in the constructor and shared; getCommandHelper returns null for an OsType that has
 * no entry.
 */
package com.fenvetro.jnlp.command;

import com.fenvetro.jnlp.utils.OsType;

import java.util.EnumMap;
import java.util.Map;

public class CommandHelperProvider {
    public final static CommandHelperProvider INSTANCE = new CommandHelperProvider();

    private final Map<OsType, CommandHelper> commandHelperMap = new EnumMap<OsType, CommandHelper>(OsType.class);

    private CommandHelperProvider() {
        commandHelperMap.put(OsType.WINDOWS, new WindowsCommandHelper());
        commandHelperMap.put(OsType.MAC, new MacCommandHelper());
        commandHelperMap.put(OsType.LINUX, new UnixCommandHelper());
    }

    public CommandHelper getCommandHelper(OsType osType) {
        return commandHelperMap.get(osType);
    }
}
