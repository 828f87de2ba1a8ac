/*
 * Starts the agent: main logs JVM details, sets the default locale, loads the JDBC driver classes
 * and builds the Spring context from AgentSpringConfiguration. It then takes this daemon bean from
 * the context, calls start, and registers a shutdown hook that calls stop. start writes an
 * optional PID file, logs the agent ID, starts the event source and can run network discovery. The
 * daemon also subscribes to the shared EventBus, so an UpdateDownloadedEvent closes the context
 * and then triggers a self-restart through the operating system bean.
 */
package net.ixrelia.saymon.agent;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.ixrelia.saymon.agent.config.AgentConfiguration;
import net.ixrelia.saymon.agent.config.AgentSpringConfiguration;
import net.ixrelia.saymon.agent.connection.AgentConfigurationException;
import net.ixrelia.saymon.agent.connection.AgentIdDataSource;
import net.ixrelia.saymon.agent.connection.EventSource;
import net.ixrelia.saymon.agent.discovery.DiscoveryException;
import net.ixrelia.saymon.agent.discovery.DiscoveryRunner;
import net.ixrelia.saymon.agent.event.UpdateDownloadedEvent;
import net.ixrelia.saymon.agent.os.OperatingSystem;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hyperic.sigar.SigarProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Agent daemon main class.
 */
@Component
public class AgentDaemon {

    private static final Logger logger = LoggerFactory.getLogger(AgentDaemon.class);

    @Autowired
    private ConfigurableApplicationContext appCtx;
    @Autowired
    private OperatingSystem operatingSystem;
    @Autowired
    private EventBus eventBus;
    @Autowired
    private SigarProxy sigarProxy;
    @Autowired
    private AgentIdDataSource agentIdDataSource;
    @Autowired
    private DiscoveryRunner discoveryRunner;
    @Autowired
    private AgentConfiguration agentConfiguration;
    @Autowired
    private EventSource eventSource;

    /**
     * Registering once injection is complete lets handleUpdateDownloaded receive events.
     * preDestroy removes the subscription when the context closes.
     */
    @PostConstruct
    private void postConstruct() {
        eventBus.register(this);
    }

    @PreDestroy
    private void preDestroy() {
        eventBus.unregister(this);
    }

    public static void main(String[] args) {
        logger.info("Saymon Agent daemon startup");
        // JVM information
        logger.info(
                "{} by {}",
                SystemUtils.JAVA_VM_NAME,
                SystemUtils.JAVA_VM_VENDOR
        );
        logger.info(
                "{} {}",
                SystemUtils.JAVA_RUNTIME_NAME,
                SystemUtils.JAVA_RUNTIME_VERSION
        );

        // This runs before the context is built, so every bean created afterwards that relies on
        // the default locale gets English.
        Locale.setDefault(Locale.ENGLISH);
        try {
            // Loading each driver class lets it register with DriverManager. A missing MySQL,
            // PostgreSQL, Oracle or Vertica driver reaches the outer catch, and the process exits
            // with status 1.
            Class.forName("com.mysql.jdbc.Driver");
            Class.forName("org.postgresql.Driver");
            Class.forName("oracle.jdbc.OracleDriver");
            Class.forName("com.vertica.jdbc.Driver");

            try {
                // Only UnsupportedClassVersionError is tolerated here, for a driver built for a
                // newer JVM. An absent class still throws ClassNotFoundException, which stops
                // startup.
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            } catch (UnsupportedClassVersionError e) {
                logger.warn("Failed to load MS SQL JDBC driver, skipping: {}", ExceptionUtils.getRootCauseMessage(e));
            }
        } catch (ClassNotFoundException e) {
            logger.error("Failed to register JDBC driver", e);
            System.exit(1);
        }

        try {
            // Building the context creates the beans, including AgentConfiguration and the native
            // library check. Their failures therefore surface as an exception here.
            ApplicationContext appCtx = new AnnotationConfigApplicationContext(AgentSpringConfiguration.class);
            final AgentDaemon server = appCtx.getBean(AgentDaemon.class);

            server.start();

            // The hook is added only after start returns normally. On JVM shutdown it closes the
            // context through stop.
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

                @Override
                public void run() {
                    server.stop();
                }
            }));
        } catch (Exception e) {
            // When the deepest cause is an AgentConfigurationException, only its message is
            // logged. Any other failure is logged with its stack trace, and both paths exit with
            // status 1.
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            if (rootCause instanceof AgentConfigurationException) {
                logger.error(rootCause.getMessage());
            } else {
                logger.error("Failed to start agent", e);
            }
            System.exit(1);
        }
    }

    /**
     * Steps run in a fixed order: PID report, optional PID file, agent ID lookup, event source
     * start, optional discovery. An exception from the ID lookup propagates to main, which exits
     * before the event source is started.
     */
    void start() throws AgentConfigurationException {
        logger.info("System information native library loaded");
        // report PID
        long pid = sigarProxy.getPid();
        logger.info("Process id (PID) {}", pid);

        // write PID file
        String pidFilePath = System.getProperty(Constants.PID_FILE_JVM_PROPERTY);
        // A null, empty or whitespace-only property skips the PID file. A write failure is only
        // logged, and startup continues.
        if (StringUtils.isNotBlank(pidFilePath)) {
            try {
                logger.info("Create PID file {}", pidFilePath);
                final File pidFile = new File(pidFilePath);
                FileUtils.writeStringToFile(pidFile, String.valueOf(pid));
                // The file is removed only on normal JVM termination, not when the process is
                // killed.
                pidFile.deleteOnExit();
            } catch (IOException ex) {
                logger.error("Could not write PID file {}", pidFilePath, ex);
            }
        }

        logger.info("Saymon Agent ID is {}", agentIdDataSource.getAgentId().checkedGet());
        eventSource.start();

        // Discovery runs once at startup. A DiscoveryException is logged by its root cause message
        // and does not stop the agent.
        if (agentConfiguration.isDiscoveryEnabled()) {
            try {
                discoveryRunner.runNetworkHostDiscovery();
            } catch (DiscoveryException e) {
                logger.error("Failed to run network discovery: " + ExceptionUtils.getRootCauseMessage(e));
            }
        }
    }

    /**
     * Closing the context destroys its beans, which runs preDestroy and unsubscribes this daemon.
     * After an update, the shutdown hook can call this a second time.
     */
    void stop() {
        logger.info("Shutting down agent");
        appCtx.close();
    }

    @Subscribe
    public void handleUpdateDownloaded(UpdateDownloadedEvent event) {
        // stop closes the context first, so beans are shut down before operatingSystem.selfRestart
        // is called.
        logger.info("Received request to stop daemon after update archive was downloaded");
        stop();
        operatingSystem.selfRestart();
    }
}
