package net.ixrelia.saymon.agent.sensor.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Base64;

import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorTestSupport;
import net.schmizz.sshj.common.Buffer;
import net.schmizz.sshj.common.KeyType;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Apache MINA sshd on 127.0.0.1 runs each command with /bin/sh -c, as an OpenSSH server does; the
 * script upload runs the local scp.
 */
class SSHSensorTest {

    private static SshServer sshd;
    private static KeyPair key;

    @BeforeAll
    static void startServer() throws Exception {
        key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "u".equals(user) && "p".equals(password));
        sshd.setPublickeyAuthenticator((user, publicKey, session) -> "u".equals(user) && key.getPublic().equals(publicKey));
        sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        sshd.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        sshd.stop(true);
    }

    private static ExecSensorReading read(String payload) {
        return (ExecSensorReading) SensorTestSupport.read("{\"entityId\":\"s1\",\"entityType\":\"obj\",\"type\":\"ssh\",\"payload\":{"
                + "\"host\":\"127.0.0.1\",\"port\":" + sshd.getPort() + ",\"trustUnknownHosts\":true,\"user\":\"u\"," + payload + "}}", new SSHSensorFactory());
    }

    /** A request that does not state trust reaches only hosts in the known_hosts of the agent's user. */
    @Test
    void unknownHostIsRefusedUnlessKnown(@TempDir Path home) throws Exception {
        String task = "{\"entityId\":\"s1\",\"entityType\":\"obj\",\"type\":\"ssh\",\"payload\":{\"host\":\"127.0.0.1\",\"port\":"
                + sshd.getPort() + ",\"user\":\"u\",\"auth\":\"password\",\"password\":\"p\",\"executableName\":\"echo\",\"args\":[\"x\"]}}";
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            var e = assertThrows(SensorException.class, () -> SensorTestSupport.read(task, new SSHSensorFactory()));
            assertTrue(ExceptionUtils.getRootCause(e).getMessage().startsWith("Could not verify"), e::toString);
            PublicKey hostKey = sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
            Files.createDirectories(home.resolve(".ssh"));
            Files.writeString(home.resolve(".ssh/known_hosts"), "[127.0.0.1]:" + sshd.getPort() + " " + KeyType.fromKey(hostKey) + " "
                    + Base64.getEncoder().encodeToString(new Buffer.PlainBuffer().putPublicKey(hostKey).getCompactData()) + "\n");
            assertEquals("x\n", ((ExecSensorReading) SensorTestSupport.read(task, new SSHSensorFactory())).stdout());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    /** The script is uploaded and run by its shebang in workDir, with env and quoted arguments. */
    @Test
    void passwordAuthRunsScript(@TempDir Path dir) {
        assertEquals(new ExecSensorReading(2, dir + " [bar baz] [a b] [it's C:\\new]\n", "e\n"), read("\"auth\":\"password\",\"password\":\"p\","
                + "\"script\":\"#!/bin/sh\\nprintf '%s [%s] [%s] [%s]' \\\"$(pwd)\\\" \\\"$FOO\\\" \\\"$1\\\" \\\"$2\\\"; echo; echo e >&2; exit 2\","
                + "\"executableArguments\":[\"a b\",\"it's C:\\\\new\"],\"env\":\"FOO=bar baz\",\"workDir\":\"" + dir + "\""));
    }

    /** The uploaded script is readable by its owner only and is gone after the run. */
    @Test
    void uploadedScriptIsPrivateAndRemoved() {
        String[] modeAndPath = read("\"auth\":\"password\",\"password\":\"p\",\"script\":\"stat -c '%a %n' \\\"$0\\\"\"").stdout().trim().split(" ");
        assertEquals("600", modeAndPath[0]);
        assertFalse(Files.exists(Path.of(modeAndPath[1])), modeAndPath[1]);
    }

    /** A key file named with "~" is read from the user's home; a command stops at the timeout. */
    @Test
    void keyFileAuthRunsCommandWithTimeout(@TempDir Path home) throws Exception {
        Files.writeString(home.resolve("id"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(key.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            String auth = "\"auth\":\"ssh_key_location\",\"privateKeyLocation\":\"~/id\",";
            assertEquals("x\n", read(auth + "\"executableName\":\"echo\",\"args\":[\"x\"]").stdout());
            var e = assertThrows(SensorException.class, () -> read(auth + "\"executableName\":\"sleep\",\"args\":[\"5\"],\"timeout\":1"));
            assertEquals("Timeout expired: 1 SECONDS", ExceptionUtils.getRootCause(e).getMessage());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
