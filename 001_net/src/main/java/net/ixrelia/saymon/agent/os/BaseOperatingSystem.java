package net.ixrelia.saymon.agent.os;

import com.kstruct.gethostname4j.Hostname;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseOperatingSystem implements OperatingSystem {

    private static final Logger log = LoggerFactory.getLogger(BaseOperatingSystem.class);

    private final static String publicIpProbeAddressJvmProperty = "SAYMON_AGENT_PUBLIC_IP_PROBE_ADDRESS";
    private static final String defaultPublicIpProbeAddress = "8.8.8.8";

    @Override
    public boolean isUnix() {
        return false;
    }

    @Override
    public boolean isWindows() {
        return false;
    }

    /**
     * Charset (like "Cp866") for system console encoding when differ from default charset.
     *
     * @return empty when console encoding equals default JVM charset
     */
    @Override
    public Optional<String> getConsoleCharset() {
        return Optional.empty();
    }

    /**
     * Connecting a UDP socket sends nothing; it only selects the local address used for outbound traffic.
     */
    @Override
    public Optional<String> getPublicIpv4Address() {
        try (final DatagramSocket socket = new DatagramSocket()) {
            // The address and port only steer route selection; any failure, including no route,
            // gives empty.
            socket.connect(InetAddress.getByName(System.getProperty(publicIpProbeAddressJvmProperty, defaultPublicIpProbeAddress)), 10002);
            return Optional.of(socket.getLocalAddress().getHostAddress());
        } catch (final Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Resolve host name via
     * <ol>
     * <li>calling system resolver; </li>
     * <li>calling JRE resolver.</li>
     * </ol>
     *
     * @return host name
     */
    @Override
    public Optional<String> getHostName() {
        // Stays null only if both resolvers fail, which yields an empty result rather than an
        // exception.
        String hostname = null;
        // 1
        try {
            hostname = Hostname.getHostname();
        } catch (RuntimeException ex) {
            log.warn("Unable to resolve hostname using system call");
            // 2
            try {
                // Tried only when the system call throws a RuntimeException; a null result from
                // the first step is passed through without falling back.
                hostname = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                log.warn("Unable to resolve hostname using JRE resolver");
            }
        }
        return Optional.ofNullable(hostname);
    }

    @Override
    public Path getScriptDirectory() {
        // Throws NullPointerException when the SAYMON_AGENT_SCRIPT_DIR system property is unset,
        // since the path is built from the raw property value.
        return Path.of(System.getProperty("SAYMON_AGENT_SCRIPT_DIR"));
    }

    @Override
    public String toString() {
        return SystemUtils.OS_NAME;
    }
}
