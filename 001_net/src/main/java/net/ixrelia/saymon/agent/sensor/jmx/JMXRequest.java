/*
 * Carries the parameters of one JMX sensor task: the target address, the MBean name or pattern,
 * and optional credentials. All four values are copied from the incoming DTO when the object is
 * built and never change afterwards, so equal requests hash alike.
 */
package net.ixrelia.saymon.agent.sensor.jmx;

import java.util.Objects;

import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

import org.jetbrains.annotations.Nullable;

public class JMXRequest implements SensorRequest {

    @NotNull
    @NotBlank
    private final String target;

    @NotNull
    @NotBlank
    private final String mBeanName;

    @Nullable
    private final String login;

    @Nullable
    private final String password;

    /**
     * Copies each field straight from the DTO. The OVal constraint annotations on the fields are
     * not checked here.
     */
    public JMXRequest(SensorDto.JMXRequest payloadDto) {
        this.target = payloadDto.target();
        this.mBeanName = payloadDto.mBeanName();
        this.login = payloadDto.login();
        this.password = payloadDto.password();
    }

    public String getTarget() {
        return target;
    }

    public String getMBeanName() {
        return mBeanName;
    }

    public @Nullable String getLogin() {
        return login;
    }

    public @Nullable String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        JMXRequest that = (JMXRequest) other;
        // Equality compares all four fields, password included.
        return Objects.equals(target, that.target) &&
                Objects.equals(mBeanName, that.mBeanName) &&
                Objects.equals(login, that.login) &&
                Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, mBeanName, login, password);
    }

    /**
     * The text lists target, MBean name and login, but leaves out the password even though equals
     * and hashCode use it.
     */
    @Override
    public String toString() {
        return "JmxPayload{" +
                "target='" + target + '\'' +
                ", mBeanName='" + mBeanName + '\'' +
                ", login='" + login + '\'' +
                '}';
    }
}
