/*
 * Checked wrapper for failures of the SNMP trap listener, such as I/O errors while opening or
 * closing its transport.
 */
package net.ixrelia.saymon.agent.snmp;

public class SnmpException extends Exception {

    public SnmpException(Throwable t) {
        super(t);
    }

}
