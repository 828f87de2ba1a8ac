/*
 * Runs the agent process. main sets JVM-wide runtime options, builds the Spring context from
 * AgentSpringConfiguration and registers a shutdown hook. It then takes this bean from the context
 * and calls start, which logs build data and writes the PID file. start then logs the agent ID,
 * optionally runs network discovery, and starts the SNMP trap receiver and the server message
 * handler in that order. Any exception before or during start is logged and ends the process with
 * status 1.
 */
package net.ixrelia.saymon.agent;

import ch.qos.logback.classic.LoggerContext;

import com.google.common.base.StandardSystemProperty;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Locale;

import net.ixrelia.saymon.agent.Constants.StructuredLogging;
import net.ixrelia.saymon.agent.backend.AgentIdDataSource;
import net.ixrelia.saymon.agent.backend.MessageFromServerHandler;
import net.ixrelia.saymon.agent.config.AgentProperties;
import net.ixrelia.saymon.agent.config.AgentSpringConfiguration;
import net.ixrelia.saymon.agent.config.GlobalRuntime;
import net.ixrelia.saymon.agent.discovery.DiscoveryRunner;
import net.ixrelia.saymon.agent.snmp.SnmpTrapReceiver;
import net.ixrelia.saymon.agent.snmp.log.Slf4JLogFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.log.LogFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class AgentDaemon {
	private static final Logger logger = LoggerFactory.getLogger(AgentDaemon.class);
	private final AgentIdDataSource agentIdDataSource;
	private final DiscoveryRunner discoveryRunner;
	private final SnmpTrapReceiver snmpTrapReceiver;
	private final MessageFromServerHandler messageFromServerHandler;
	private final AgentProperties agentProperties;

	public AgentDaemon(
			AgentIdDataSource agentIdDataSource,
			DiscoveryRunner discoveryRunner,
			SnmpTrapReceiver snmpTrapReceiver,
			MessageFromServerHandler messageFromServerHandler,
			AgentProperties agentProperties
	) {
		this.agentIdDataSource = agentIdDataSource;
		this.discoveryRunner = discoveryRunner;
		this.snmpTrapReceiver = snmpTrapReceiver;
		this.messageFromServerHandler = messageFromServerHandler;
		this.agentProperties = agentProperties;
	}

	public static void main(String[] args) {
		try {
			GlobalRuntime.initKerberos();
			GlobalRuntime.enableUnsafeJdkTlsDisabledAlgorithms();
			GlobalRuntime.ensureScriptDirectory();
			logger.info("Java {} ({} {}).", StandardSystemProperty.JAVA_VERSION.value(),
					StandardSystemProperty.JAVA_VM_VENDOR.value(),
					StandardSystemProperty.JAVA_VM_NAME.value()
			);

			// Sets the JVM default locale before the context is built, so every bean created
			// afterwards formats and parses with English conventions.
			Locale.setDefault(Locale.ENGLISH);

			ConfigurableApplicationContext applicationContext =
					new AnnotationConfigApplicationContext(AgentSpringConfiguration.class);

			// The hook closes the Spring context first, so beans can still log while shutting
			// down, and only then stops Logback to flush its appenders. With another SLF4J backend
			// the logger step is skipped.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				logger.info("Start application shutdown process.");
				applicationContext.close();

				var loggerFactory = LoggerFactory.getILoggerFactory();
				if(loggerFactory instanceof LoggerContext context){
					context.stop();
				}
			}, "shutdown-hook"));
			
			// start runs on the main thread; an exception it throws reaches the catch below and
			// exits the process.
			applicationContext.getBean(AgentDaemon.class).start();
		}catch (Exception ex){
			logger.error("Failed to initialize SAYMON Agent.", ex);
			System.exit(1);
		}
	}

	/**
	 * Order matters: the snmp4j log factory is set before anything SNMP-related starts.
	 */
	public void start(){
		// snmp4j logs through SLF4J; its classes take their loggers when first loaded.
		LogFactory.setLogFactory(new Slf4JLogFactory());

		agentProperties.build().ifPresent(buildMetadata ->
			logger.atInfo()
				.addKeyValue("build", buildMetadata)
				.log("SAYMON Agent {} {}@{}.", buildMetadata.version(), buildMetadata.commit(), buildMetadata.built())
		);

		createPidFile();

		String agentId = agentIdDataSource.agentId();
		logger.atInfo()
				.addKeyValue(StructuredLogging.AGENT_ID, agentId)
				.log("SAYMON Agent ID {}.", agentId);

		// A discovery failure is only logged as a warning, so the trap receiver and message
		// handler still start. Failures from the two start calls below are not caught here and end
		// the process through main.
		if(agentProperties.networkDiscovery()) {
			try {
				discoveryRunner.startNetworkHostDiscovery();
			} catch (Exception ex) {
				logger.warn("Failed to run network discovery.", ex);
			}
		}

		snmpTrapReceiver.start();
		
		messageFromServerHandler.start();
	}

	/**
	 * The PID is always logged; the file is written only when agentProperties configures a path.
	 * Files.newBufferedWriter creates the file or truncates an existing one. Deletion at normal
	 * JVM exit is registered only after a successful write, and a write failure is logged without
	 * stopping start-up.
	 */
	private void createPidFile() {
		var pid = String.valueOf(ProcessHandle.current().pid());
		logger.info("Process id (PID) {}.", pid);
		
		agentProperties.pidFile().ifPresent(pidFile -> {
			logger.info("Create PID file {}.", pidFile);
			
			try(Writer writer = Files.newBufferedWriter(pidFile)){
				writer.write(pid);
				pidFile.toFile().deleteOnExit();
			} catch (IOException ex) {
				logger.warn("Failed to write PID file {}.", pidFile, ex);
			}
		});
	}

}
