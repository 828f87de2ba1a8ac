package net.ixrelia.saymon.agent.sensor.filesystem;

import static net.ixrelia.saymon.agent.sensor.filesystem.FileSystemTreeSensorTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.URI;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import net.ixrelia.saymon.filesystem.FileSystems;
import net.ixrelia.saymon.filesystem.base.FileSystemAuth;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * fileSystemTree on a real Samba smbd (Debian package samba, run as root on 127.0.0.1 and a free
 * port): a guest share and a share for user root.
 */
class FileSystemTreeSmbTest {
    static Path dir;
    static Process smbd;
    static int port;

    @BeforeAll
    static void startSmbd() throws Exception {
        assumeTrue(new File("/usr/sbin/smbd").canExecute() && "root".equals(System.getProperty("user.name")), "needs smbd, as root");
        dir = Files.createTempDirectory("smb");
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
        Files.createDirectories(dir.resolve("pub/logs"));
        Files.createDirectories(dir.resolve("priv/data"));
        Files.writeString(dir.resolve("pub/logs/app.log"), "ERROR\nok\n");
        Files.writeString(dir.resolve("pub/logs/b.txt"), "b");
        Files.writeString(dir.resolve("priv/data/s.log"), "secret\n");
        try (var s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Files.writeString(dir.resolve("smb.conf"), """
                [global]
                interfaces = lo
                bind interfaces only = yes
                smb ports = %2$d
                disable netbios = yes
                workgroup = WORKGRP
                map to guest = Bad User
                pid directory = %1$s
                lock directory = %1$s
                state directory = %1$s
                cache directory = %1$s
                private dir = %1$s
                ncalrpc dir = %1$s/ncalrpc
                passdb backend = tdbsam:%1$s/passdb.tdb
                load printers = no
                disable spoolss = yes
                [pub]
                path = %1$s/pub
                guest ok = yes
                [a+b c]
                path = %1$s/pub
                guest ok = yes
                [priv]
                path = %1$s/priv
                valid users = root
                """.formatted(dir, port));
        String conf = dir.resolve("smb.conf").toString();
        var passwd = new ProcessBuilder("smbpasswd", "-c", conf, "-s", "-a", "root").redirectErrorStream(true).start();
        passwd.getOutputStream().write("Pa55word\nPa55word\n".getBytes());
        passwd.getOutputStream().close();
        assertEquals(0, passwd.waitFor());
        smbd = new ProcessBuilder("/usr/sbin/smbd", "-F", "-s", conf)
                .redirectErrorStream(true).redirectOutput(dir.resolve("smbd.out").toFile()).start();
        for (int i = 0; ; i++) {
            try (var s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i == 100 || !smbd.isAlive()) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopSmbd() throws Exception {
        if (smbd != null) {
            smbd.destroy(); // smbd ends its own process group
            smbd.waitFor();
        }
        if (dir != null) {
            FileUtils.deleteDirectory(dir.toFile());
        }
    }

    @Test
    void guestAndUserSharesAreWalkedAndRead() throws Exception {
        String url = "smb://127.0.0.1:" + port + "/pub";
        // another task walking the same share meanwhile keeps its file system open
        var other = FileSystems.samba(URI.create(url), FileSystemAuth.anonymous());
        var r = read("{\"url\":\"" + url + "\",\"path\":\"/logs\",\"pathMask\":\"*.log\",\"fullList\":true}");
        assertEquals(Set.of("/logs", "/logs/app.log"), r.keySet());
        assertEquals(url, r.get("/logs/app.log").url());
        assertEquals(2, r.get("/logs").fileCount());
        assertEquals(1, r.get("/logs").pathMaskCount());
        assertTrue(other.isOpen());
        // a missing file does not exist
        assertTrue(Files.exists(other.getPath("/logs/app.log")));
        assertFalse(Files.exists(other.getPath("/logs/missing.log")));
        other.close();

        // a share name with a plus sign and a space
        r = read("{\"url\":\"smb://127.0.0.1:" + port + "/a+b%20c\",\"path\":\"/logs/app.log\",\"lineMask\":\"ERROR\"}");
        assertEquals(2, r.get("/logs/app.log").lineMaskNumber());

        // a UNC path, and a Windows-style identity under BASIC: SMB always logs on with user and domain apart
        r = read("{\"url\":\"\\\\\\\\127.0.0.1:" + port + "\\\\priv\",\"auth\":\"BASIC\",\"authIdentity\":\"WORKGRP\\\\root\","
                + "\"authSecret\":\"Pa55word\",\"path\":\"/data/s.log\",\"lineMask\":\"secret\"}");
        assertEquals(1, r.get("/data/s.log").lineMaskNumber());
    }
}
