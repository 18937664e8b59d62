package com.fenvetro.suit.winapiproxy;

import com.sun.jna.Native;
import com.sun.jna.WString;
import com.sun.jna.win32.StdCallLibrary;

import java.io.File;

/**
 * Win32 calls that jna-platform does not declare
 */
public class WindowsApiProxy {
    private final Kernel32 kernel32;

    /**
     * @param appRoot the application root; the calls go through JNA, which needs nothing from it
     */
    public WindowsApiProxy(File appRoot) {
        kernel32 = Native.load("kernel32", Kernel32.class);
    }

    /**
     * Adds the folder to the search path used to locate DLLs
     */
    public boolean setDllDirectory(String path) {
        return kernel32.SetDllDirectoryW(new WString(path));
    }

    private interface Kernel32 extends StdCallLibrary {
        boolean SetDllDirectoryW(WString path);
    }
}
