/*
 * Lists the Windows shell change-notification event codes used with SHChangeNotify. Each constant
 * returns its numeric event id wrapped in JNA's WinDef.LONG, so it can be passed directly as the
 * wEventId argument of the Shell32 binding in this package. Each call to getWEvent builds a new
 * wrapper object.
 */
package com.fenvetro.jnlp.platform.impl.windows.shell;

import com.sun.jna.platform.win32.WinDef;

public enum SHChangeNotifyEvents {
    /**
     * Apart from ALLEVENTS, DISKEVENTS and GLOBALEVENTS, each value is a single bit, so several
     * events can be combined by OR-ing their numbers before wrapping them again.
     */
    SHCNE_ALLEVENTS {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x7FFFFFFF);
        }
    },
    /**
     * The event commonly sent after file-type or protocol associations change, so that the shell
     * refreshes its view of them.
     */
    SHCNE_ASSOCCHANGED {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x8000000);
        }
    },
    SHCNE_ATTRIBUTES {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x800);
        }
    },
    SHCNE_CREATE {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x2);
        }
    },
    SHCNE_DELETE {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x4);
        }
    },
    SHCNE_DRIVEADD {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x100);
        }
    },
    SHCNE_DRIVEADDGUI {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x10000);
        }
    },
    SHCNE_DRIVEREMOVED {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x80);
        }
    },
    SHCNE_EXTENDED_EVENT {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x4000000);
        }
    },
    SHCNE_FREESPACE {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x40000);
        }
    },
    SHCNE_MEDIAINSERTED {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x20);
        }
    },
    SHCNE_MEDIAREMOVED {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x40);
        }
    },
    SHCNE_MKDIR {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x8);
        }
    },
    SHCNE_NETSHARE {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x200);
        }
    },
    SHCNE_NETUNSHARE {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x400);
        }
    },
    SHCNE_RENAMEFOLDER {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x20000);
        }
    },
    SHCNE_RENAMEITEM {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x1);
        }
    },
    SHCNE_RMDIR {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x10);
        }
    },
    SHCNE_SERVERDISCONNECT {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x4000);
        }
    },
    SHCNE_UPDATEDIR {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x1000);
        }
    },
    SHCNE_UPDATEIMAGE {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x8000);
        }
    },
    SHCNE_UPDATEITEM {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x2000);
        }
    },
    /**
     * Composite mask that spans several bits rather than naming one event.
     */
    SHCNE_DISKEVENTS {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x2381F);
        }
    },
    SHCNE_GLOBALEVENTS {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0xC0581E0);
        }
    },
    /**
     * Written as a long literal: 0x80000000 without the L is an int equal to Integer.MIN_VALUE,
     * while with it the value is 2147483648, the top bit of the 32-bit field.
     */
    SHCNE_INTERRUPT {
        public WinDef.LONG getWEvent() {
            return new WinDef.LONG(0x80000000L);
        }
    };

    /**
     * Implemented by every constant; each call returns a fresh LONG, so callers should compare the
     * wrapped values, not the objects.
     */
    public abstract WinDef.LONG getWEvent();
}
