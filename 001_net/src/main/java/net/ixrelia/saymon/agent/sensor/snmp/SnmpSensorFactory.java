/*
 * Builds SNMP GET sensors from a request payload, registering the MD5 and SHA authentication
 * protocols in snmp4j's process-wide SecurityProtocols registry on every call before wrapping the
 * payload in an SnmpSensor.
 */
package net.ixrelia.saymon.agent.sensor.snmp;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.Nullable;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.SecurityProtocols;
import org.springframework.stereotype.Component;

@Component
public class SnmpSensorFactory implements SensorFactory<SnmpRequest> {

    @Override
    public Sensor createSensor(@Nullable SnmpRequest payload) {
        // TODO and where to *unregister*?
        SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthMD5());
        // The registry is a singleton that the trap receiver also fills, so these registrations
        // apply to every SNMP session in the process.
        SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthSHA());
        // Validate.notNull throws a NullPointerException for a null payload, so @Nullable only
        // permits the call; it never yields a sensor without a request.
        return new SnmpSensor(Validate.notNull(payload));
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.snmpGet;
    }
}
