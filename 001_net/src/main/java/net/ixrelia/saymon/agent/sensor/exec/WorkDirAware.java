/*
 * Lets an implementing type report a working directory as a string.
 */
package net.ixrelia.saymon.agent.sensor.exec;

public interface WorkDirAware {
    String workDir();
}
