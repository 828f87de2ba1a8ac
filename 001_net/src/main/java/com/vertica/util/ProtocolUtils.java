package com.vertica.util;

import java.io.UnsupportedEncodingException;

/**
 * Converts between "major.minor" version strings and the packed int form used on the wire.
 */
public class ProtocolUtils {
    // Protocol versions look like 3.15, 3.16
    public static final String CURRENT_PROTOCOL_VERSION = "3.16";

    /**
     * @param version Protocol version number
     * @return Major version number
     */
    public static short protocolMajorVersion(int version) {
        // Example: 196624 >> 16 gives major 3.
        return (short) (version >> 16);
    }

    /**
     * @param version Protocol version number
     * @return Minor version number
     */
    public static short protocolMinorVersion(int version) {
        // Example: 196624 & 0xFFFF gives minor 16.
        return (short) (version & 0xFFFF);
    }

    /**
     * @param version String in the form "3.2"
     * @return Protocol version number
     */
    public static int protocolStrToInt(String version) {
        final String[] parts = version.split("\\.");
        // A string without a dot is taken as the whole packed value, not as a major version;
        // "3.16" becomes (3 << 16) | 16 = 196624.
        return parts.length == 1 ?
                Integer.parseInt(parts[0]) :
                (Integer.parseInt(parts[0]) << 16) | Integer.parseInt(parts[1]);
    }

    /**
     * @param version Protocol version number
     */
    public static String protocolIntToStr(int version) {
        return protocolMajorVersion(version) + "." + protocolMinorVersion(version);
    }

    /**
     * @param str Any String
     */
    public static byte[] encodeUTF8(String str) {
        try {
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            // Java runtime must support UTF-8. This should never happen.
            throw new RuntimeException("Unexpected exception: UTF-8 charset not supported: " + uee);
        }
    }
}
