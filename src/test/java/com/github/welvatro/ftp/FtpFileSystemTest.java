package com.github.welvatro.ftp;

import com.github.welvatro.FileSystem;
import com.github.welvatro.FileSystemTestBase;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class FtpFileSystemTest extends FileSystemTestBase {

    @TempDir
    static Path home;

    static FtpServer server;

    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        Files.createDirectories(home.resolve("chroot"));
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Override
    protected FileSystem fileSystem() {
        return new FtpFileSystem("127.0.0.1", port, "user", "secret", "/chroot") {
            @Override
            protected FTPClient connect() throws IOException {
                connects++;
                return super.connect();
            }

            @Override
            protected void disconnect(FTPClient ftp) {
                disconnects++;
                super.disconnect(ftp);
            }
        };
    }

    @Test
    void topLevelPathsInOneBatchWithoutChroot() throws IOException {
        FileSystem plain = new FtpFileSystem("127.0.0.1", port, "user", "secret", null);
        boolean found = plain.execute(ops -> {
            write(ops, "deep/down/x", "x");
            return ops.exists("/chroot") && ops.stat("deep").isDirectory();
        });
        assertTrue(found);
    }

    @Test
    void refusals() throws IOException {
        assertThrows(IOException.class, () -> new FtpFileSystem("127.0.0.1", port, "user", "wrong", null).stat("a"));
        write(fs, "ftp/a", "a");
        write(fs, "ftp/b", "b");
        assertThrows(IOException.class, () -> fs.rename("ftp/a", "ftp/b"));
        assertEquals("b", read("ftp/b"));
    }

    @Test
    void createUnderNestedChroot() throws IOException {
        fs.mkdirs("inner");
        FileSystem nested = new FtpFileSystem("127.0.0.1", port, "user", "secret", "/chroot/inner");
        write(nested, "a/b", "b");
        assertEquals(Set.of("a/"), paths(nested.ls("/")));
    }
}
