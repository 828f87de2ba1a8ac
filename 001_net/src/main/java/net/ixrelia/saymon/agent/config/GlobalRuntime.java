/*
 * Static startup helpers that change JVM-wide state: a TLS security property, Kerberos system
 * properties, and the system property SAYMON_AGENT_SCRIPT_DIR. They also resolve where the
 * configuration file lives. The class has no instance state; everything goes through System and
 * Security properties, so the effects are visible to any code that runs after each call.
 */
package net.ixrelia.saymon.agent.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GlobalRuntime {

    private static final Logger log = LoggerFactory.getLogger(GlobalRuntime.class);
    /**
     * Used both as an environment variable name and as a system property name.
     */
    private final static String configurationFilePathJvmProperty = "SAYMON_AGENT_CONFIG_NAME";
    private static final String defaultConfigurationFilePath = "conf/agent.properties";

    /**
     * Replaces the whole JVM-wide jdk.tls.disabledAlgorithms value with this list instead of
     * appending to it, so anything not listed is no longer disabled.
     */
    public static void enableUnsafeJdkTlsDisabledAlgorithms(){
        String disabledAlgorithms = "RC4, DES, MD5withRSA, " +
                "DH keySize < 1024, EC keySize < 224, 3DES_EDE_CBC, anon, NULL";
        Security.setProperty("jdk.tls.disabledAlgorithms", disabledAlgorithms);
    }


    /**
     * A non-blank environment variable wins. A blank one, such as "  ", falls through to the
     * system property and then to the relative default, so the result is never null.
     */
    public static String lookupConfigLocation() {
        return Optional
                .ofNullable(System.getenv(configurationFilePathJvmProperty))
                        .filter(s -> !s.isBlank())
                        .orElse(
                                System.getProperty(configurationFilePathJvmProperty, defaultConfigurationFilePath)
                        );
    }

    /**
     * Does nothing when krb5.conf is already set, or when the config path was not given as a
     * system property; the environment variable is not checked here. It looks for krb5.conf next
     * to the configuration file first, then at /etc/krb5.conf. If neither exists, nothing is set,
     * but the current values are still logged.
     */
    public static void initKerberos() {
        if (System.getProperty("java.security.krb5.conf") != null) {
            return;
        }
        String configPath = System.getProperty(configurationFilePathJvmProperty);
        if (configPath == null) {
            return;
        }
        Path configurationFile = Path.of(configPath).toAbsolutePath();
        // Path.of joins the parts, so on Unix a parent of "/opt/agent/conf" gives
        // "/opt/agent/conf/krb5.conf" despite the leading slash.
        Path config = Path.of(configurationFile.getParent().toString(), "/krb5.conf");
        if (Files.exists(config)) {
            initKerberos(config);
        } else {
            config = Path.of("/etc/krb5.conf");
            if (Files.exists(config)) {
                initKerberos(config);
            }
        }
        log.info("java.security.krb5.conf=" + System.getProperty("java.security.krb5.conf") + " javax.security.auth.useSubjectCredsOnly=" + System.getProperty("javax.security.auth.useSubjectCredsOnly"));
    }

    /**
     * useSubjectCredsOnly is set to "false" only when unset, so a value given on the command line
     * is kept.
     */
    private static void initKerberos(Path krb5conf) {
        System.setProperty("java.security.krb5.conf", krb5conf.toString());
        if (System.getProperty("javax.security.auth.useSubjectCredsOnly") == null) {
            System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        }
    }

    /**
     * Tries the directory from the environment variable, then java.io.tmpdir, then ".script-tmp"
     * under the working directory. The first one that passes checkDirectory is published as an
     * absolute path in the system property.
     */
    public static void ensureScriptDirectory() throws IOException {
        // directory from the SAYMON_AGENT_SCRIPT_DIR environment variable
        if (null != System.getenv("SAYMON_AGENT_SCRIPT_DIR")){
            File dir = new File(System.getenv("SAYMON_AGENT_SCRIPT_DIR"));
            if (checkDirectory(dir)) {
                System.setProperty("SAYMON_AGENT_SCRIPT_DIR", dir.getAbsolutePath());
                log.info("Directory for scripts {}", dir);
                return;
            }
        }
        // fall back to the JVM temp directory
        if (null != System.getProperty("java.io.tmpdir")){
            File dir = new File(System.getProperty("java.io.tmpdir"));
            if (checkDirectory(dir)) {
                System.setProperty("SAYMON_AGENT_SCRIPT_DIR", dir.getAbsolutePath());
                log.info("Directory for scripts {}", dir);
                return;
            }
        }
        // fall back to a directory under the working directory
        File dir = Path.of(System.getProperty("user.dir"), ".script-tmp").toFile();
        if (!dir.exists()) {
            // Creates only one directory level and throws IOException if the working directory
            // itself is missing; the exists check avoids an error when it is already there.
            Files.createDirectory(dir.toPath());
        }
        if (checkDirectory(dir)) {
            System.setProperty("SAYMON_AGENT_SCRIPT_DIR", dir.getAbsolutePath());
            log.info("Directory for scripts {}", dir);
            return;
        }
        // Reached only when the ".script-tmp" fallback exists but lacks one of the required
        // permissions.
        throw new IOException("Unable to resolve directory for executable scripts");
    }

    /**
     * All four checks must pass; for a directory, the execute permission is what allows entering
     * it and accessing its files.
     */
    private static boolean checkDirectory(File dir) {
        log.info("Check script directory {}", dir);
        if (!dir.exists()) {
            return false;
        }
        if (!dir.canRead()) {
            return false;
        }
        if (!dir.canWrite()) {
            return false;
        }
        if (!dir.canExecute()) {
            return false;
        }
        return true;
    }
}
