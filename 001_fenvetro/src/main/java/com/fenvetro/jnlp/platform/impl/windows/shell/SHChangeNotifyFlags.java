/*
 * Lists the uFlags values for SHChangeNotify, which tell the shell how to read the two item
 * arguments (ID list, path, printer name or DWORD) and whether to flush or recurse; getUFlag wraps
 * each value in JNA's WinDef.UINT.
 */
package com.fenvetro.jnlp.platform.impl.windows.shell;

import com.sun.jna.platform.win32.WinDef;

public enum SHChangeNotifyFlags {
    SHCNF_DWORD {
        public WinDef.UINT getUFlag() {
            return new WinDef.UINT(0x3);
        }
    },
    SHCNF_IDLIST {
        public WinDef.UINT getUFlag() {
            return new WinDef.UINT(0x0);
        }
    },
    SHCNF_PATH {
        public WinDef.UINT getUFlag() {
            return new WinDef.UINT(0x1);
        }
    },
    SHCNF_PRINTER {
        public WinDef.UINT getUFlag() {
            return new WinDef.UINT(0x2);
        }
    },
    /**
     * The first four constants are exclusive item types held in the low bits, while FLUSH,
     * FLUSHNOWAIT and NOTIFYRECURSIVE are separate bits that can be ORed onto one of them.
     */
    SHCNF_FLUSH {
        public WinDef.UINT getUFlag() {
            return new WinDef.UINT(0x1000);
        }
    },
    SHCNF_FLUSHNOWAIT {
        public WinDef.UINT getUFlag() {
            return new WinDef.UINT(0x2000);
        }
    },
    SHCNF_NOTIFYRECURSIVE {
        public WinDef.UINT getUFlag() {
            return new WinDef.UINT(0x10000);
        }
    };

    public abstract WinDef.UINT getUFlag();
}
