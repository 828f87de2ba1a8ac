/*
 * Reads the SNMP trap settings once, in the constructor, from a flat string map of agent
 * configuration and exposes them through read-only getters. A missing key falls back to a default
 * (traps off, port 1162). A malformed port or a too-short USM credential stops construction with
 * AgentConfigurationException. The three USM credentials are optional and come back as Optional
 * values. equals and hashCode cover every field, while toString prints only the trap flag and the
 * port and leaves the credentials out.
 */
package net.ixrelia.saymon.agent.config;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class SnmpProperties {

    private static final String receiveTrapsProperty = "agent.snmpTrapEnabled";
    private static final boolean defaultReceiveTraps = false;

    private static final String listenPortProperty = "agent.snmpTrapListenPort";
    private static final int defaultListenPort = 1162;

    private static final String usmUserProperty = "agent.snmpTrapUsmUser";
    private static final String usmAuthenticationPasswordProperty = "agent.snmpTrapUsmAuthenticationPassword";
    private static final String usmPrivacyPasswordProperty = "agent.snmpTrapUsmPrivacyPassword";
    /**
     * The minimum applies after trimming, so "  abc1234 " trims to 7 characters and is rejected.
     */
    private static final int minimalCredentialsLength = 8;

    private final boolean receiveTraps;
    private final int listenPort;

    @Nullable
    private final String usmUser;
    @Nullable
    private final String usmAuthenticationPassword;
    @Nullable
    private final String usmPrivacyPassword;

    public SnmpProperties(Map<String, String> agentConfiguration) {
        Objects.requireNonNull(agentConfiguration, "agentConfiguration could not be null");

        String receiveTrapsPropertyValue = agentConfiguration.get(receiveTrapsProperty);
        if (receiveTrapsPropertyValue != null) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
            // such as "yes" or "1", quietly means false instead of failing.
            this.receiveTraps = Boolean.parseBoolean(receiveTrapsPropertyValue);
        } else {
            this.receiveTraps = defaultReceiveTraps;
        }

        String listenPortPropertyValue = agentConfiguration.get(listenPortProperty);
        if (listenPortPropertyValue != null) {
            try {
                // Unsigned parsing rejects a sign such as "-1" and any non-digit text; the value
                // is not trimmed, so "1162 " with a trailing space also fails.
                this.listenPort = Integer.parseUnsignedInt(listenPortPropertyValue);
            } catch (NumberFormatException ex) {
                throw new AgentConfigurationException(String.format("Illegal value for configuration property %s: %s (should be unsigned integer).",
                        listenPortProperty, listenPortPropertyValue), ex);
            }
        } else {
            this.listenPort = defaultListenPort;
        }

        // Each credential is checked on its own, so a user without passwords, or passwords without
        // a user, passes here.
        usmUser = getOptionalUsmProperty(agentConfiguration, usmUserProperty);
        usmAuthenticationPassword = getOptionalUsmProperty(agentConfiguration, usmAuthenticationPasswordProperty);
        usmPrivacyPassword = getOptionalUsmProperty(agentConfiguration, usmPrivacyPasswordProperty);
    }

    @Nullable
    private String getOptionalUsmProperty(Map<String, String> agentConfiguration, String propertyName) {
        String propertyValue = agentConfiguration.get(propertyName);
        if (propertyValue != null) {
            String propertyValueTrimmed = propertyValue.trim();
            if (propertyValueTrimmed.length() < minimalCredentialsLength) {
                // The message names the property but not its value, unlike the port error.
                throw new AgentConfigurationException(String.format("Illegal value for configuration property %s " +
                        "(should be at least %d characters long).", propertyName, minimalCredentialsLength));
            }
            return propertyValueTrimmed;
        }

        return null;
    }

    public boolean receiveTraps() {
        return receiveTraps;
    }

    public int listenPort() {
        return listenPort;
    }

    public Optional<String> usmUser() {
        // Empty when the property was absent from the configuration map.
        return Optional.ofNullable(usmUser);
    }

    public Optional<String> usmAuthenticationPassword() {
        return Optional.ofNullable(usmAuthenticationPassword);
    }

    public Optional<String> usmPrivacyPassword() {
        return Optional.ofNullable(usmPrivacyPassword);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final SnmpProperties that = (SnmpProperties) other;
        return this.receiveTraps == that.receiveTraps &&
                this.listenPort == that.listenPort &&
                Objects.equals(this.usmUser, that.usmUser) &&
                Objects.equals(this.usmAuthenticationPassword, that.usmAuthenticationPassword) &&
                Objects.equals(this.usmPrivacyPassword, that.usmPrivacyPassword);
    }

    @Override
    public int hashCode() {
        return Objects.hash(receiveTraps, listenPort, usmUser, usmAuthenticationPassword, usmPrivacyPassword);
    }

    @Override
    public String toString() {
        // The credentials are left out, and the label reads "SnmpConfiguration".
        return "SnmpConfiguration{" +
                "receiveTraps=" + receiveTraps +
                ", listenPort=" + listenPort +
                '}';
    }
}
