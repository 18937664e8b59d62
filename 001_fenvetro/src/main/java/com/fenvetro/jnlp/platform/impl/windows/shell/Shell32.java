/*
 * Binds the Windows Shell32 library through JNA and exposes only SHChangeNotify, which takes the
 * wrapped values from this package's event and flag enums.
 */
package com.fenvetro.jnlp.platform.impl.windows.shell;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface Shell32 extends StdCallLibrary {
    Shell32 INSTANCE = Native.load("Shell32",
            Shell32.class, W32APIOptions.DEFAULT_OPTIONS);

    void SHChangeNotify(WinDef.LONG wEventId, WinDef.UINT uFlags, WinDef.LPVOID dwItem1, WinDef.LPVOID dwItem2);
}
