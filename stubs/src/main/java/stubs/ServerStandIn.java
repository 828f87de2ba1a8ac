package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.Time;

/**
 * STAND-IN for the monitoring server, for trying the agent on this machine; it is not the real
 * server. It starts a real one-node Kafka broker (KRaft) on 127.0.0.1 and then plays the server's
 * part of the protocol: it answers registration requests with a new agent ID, answers each task
 * poll with the task array from the file given at start, prints every message the agent publishes
 * as one line "TOPIC key value" and publishes each standard input line "TOPIC JSON" as it is.
 * It computes nothing for the agent.
 *
 * <pre>mvn -q -f stubs/pom.xml compile exec:java -Dexec.args="[tasks.json] [kafkaPort] [controllerPort]"</pre>
 */
public class ServerStandIn implements AutoCloseable {
    static final String published = "AGENT_STAT|AGENT_STAT_OPS|AGENT_STAT_META|SNMP_TRAP|SYSLOG_EVENT"
            + "|DISCOVERED_RESOURCE|AGENT_EVENTS|AGENT_REGISTRATION|AGENT_GET_TASKS|AGENT_GET_UPDATES";
    private static final Pattern registrationId = Pattern.compile("\"registrationId\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern registrationType = Pattern.compile("\"type\"\\s*:\\s*\"agent-registration\"");
    private static final Pattern agentId = Pattern.compile("\"agentId\"\\s*:\\s*\"?([^\",}]+)");

    private final KafkaRaftServer broker;
    private final String bootstrap;
    private final KafkaProducer<String, String> producer;
    private final AtomicInteger nextAgentId = new AtomicInteger(1);
    private volatile String tasks = "[]";
    private volatile boolean running = true;
    private final Thread listener;

    /**
     * Formats a fresh log directory, starts the broker and the listener thread that answers the
     * agent and hands each line "TOPIC key value" it reads to {@code out}.
     */
    public ServerStandIn(int kafkaPort, int controllerPort, Consumer<String> out) throws Exception {
        Path logDir = Files.createTempDirectory("stub-kafka");
        Properties props = new Properties();
        props.put("process.roles", "broker,controller");
        props.put("node.id", "1");
        props.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
        props.put("listeners", "PLAINTEXT://127.0.0.1:" + kafkaPort + ",CONTROLLER://127.0.0.1:" + controllerPort);
        props.put("advertised.listeners", "PLAINTEXT://127.0.0.1:" + kafkaPort);
        props.put("controller.listener.names", "CONTROLLER");
        props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        props.put("log.dirs", logDir.toString());
        props.put("offsets.topic.replication.factor", "1");
        props.put("transaction.state.log.replication.factor", "1");
        props.put("group.initial.rebalance.delay.ms", "0");
        Path config = logDir.resolve("server.properties");
        try (var writer = Files.newBufferedWriter(config)) {
            props.store(writer, null);
        }
        StorageTool.execute(new String[]{"format", "-t", UUID.randomUUID().toString().substring(0, 22).replace("-", "A"),
                "-c", config.toString(), "--ignore-formatted"}, System.err);
        broker = new KafkaRaftServer(KafkaConfig.fromProps(props, false), Time.SYSTEM);
        broker.startup();
        bootstrap = "127.0.0.1:" + kafkaPort;
        producer = new KafkaProducer<>(Map.of("bootstrap.servers", bootstrap), new StringSerializer(), new StringSerializer());
        listener = new Thread(() -> listen(out), "stand-in");
        listener.start();
    }

    public String bootstrap() {
        return bootstrap;
    }

    /** The JSON task array sent in answer to every task poll. */
    public void tasks(String json) {
        tasks = json;
    }

    public void send(String topic, String json) throws Exception {
        producer.send(new ProducerRecord<>(topic, json)).get();
    }

    private void listen(Consumer<String> out) {
        var consumerProps = Map.<String, Object>of("bootstrap.servers", bootstrap, "group.id", "stand-in-" + UUID.randomUUID(),
                "auto.offset.reset", "earliest", "metadata.max.age.ms", "1000");
        try (var consumer = new KafkaConsumer<>(consumerProps, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Pattern.compile(published));
            while (running) {
                for (var record : consumer.poll(Duration.ofMillis(200))) {
                    out.accept(record.topic() + " " + record.key() + " " + record.value());
                    answer(record.topic(), record.value());
                }
            }
        } catch (Exception ex) {
            if (running) {
                ex.printStackTrace();
            }
        }
    }

    private void answer(String topic, String value) throws Exception {
        if (topic.equals("AGENT_REGISTRATION") && registrationType.matcher(value).find()) {
            Matcher id = registrationId.matcher(value);
            if (id.find()) {
                send("AGENT_REGISTRATION_RESPONSE_" + id.group(1), "{\"agentId\":\"" + nextAgentId.getAndIncrement() + "\"}");
            }
        } else if (topic.equals("AGENT_GET_TASKS")) {
            Matcher id = agentId.matcher(value);
            if (id.find()) {
                send("AGENT_TASKS_" + id.group(1).trim(), tasks);
            }
        }
    }

    @Override
    public void close() throws Exception {
        running = false;
        listener.join();
        producer.close();
        broker.shutdown();
        broker.awaitShutdown();
    }

    public static void main(String[] args) throws Exception {
        int kafkaPort = args.length > 1 ? Integer.parseInt(args[1]) : 9092;
        int controllerPort = args.length > 2 ? Integer.parseInt(args[2]) : 9093;
        var standIn = new ServerStandIn(kafkaPort, controllerPort, System.out::println);
        if (args.length > 0) {
            standIn.tasks(Files.readString(Path.of(args[0])));
        }
        System.out.println("Kafka broker on " + standIn.bootstrap() + ". Publish with lines \"TOPIC JSON\".");
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            int space = line.indexOf(' ');
            if (space > 0) {
                standIn.send(line.substring(0, space), line.substring(space + 1).strip());
            }
        }
        // Without standard input (e.g. started in the background) the stand-in keeps running.
        Thread.currentThread().join();
    }
}
