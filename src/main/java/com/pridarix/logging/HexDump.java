package com.pridarix.logging;

/**
 * Hex dump of bytes for the debug log. The platform's own HexDump does the work.
 */
class HexDump {
    static String dumpHexString(byte[] array) {
        return com.android.internal.util.HexDump.dumpHexString(array);
    }
}
