/*
 * Empty interface that declares no methods, constants or default implementations.
 */
package net.ixrelia.saymon.agent.sensor;

public interface BaseSensorReading {

}
