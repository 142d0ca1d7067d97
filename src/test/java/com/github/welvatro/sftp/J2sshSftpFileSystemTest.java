package com.github.welvatro.sftp;

import com.github.welvatro.FileSystem;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class J2sshSftpFileSystemTest extends SftpTestBase {

    private J2sshSftpFileSystem login() {
        J2sshSftpFileSystem sftp = new J2sshSftpFileSystem() {
            @Override
            protected SftpChannel connect() throws IOException {
                connects++;
                return super.connect();
            }

            @Override
            protected void disconnect(SftpChannel sftp) {
                disconnects++;
                super.disconnect(sftp);
            }
        };
        sftp.setHost("127.0.0.1");
        sftp.setPort(server.getPort());
        sftp.setUsername("user");
        return sftp;
    }

    @Override
    protected FileSystem fileSystem() {
        J2sshSftpFileSystem sftp = login();
        sftp.setPassword("secret");
        return sftp;
    }

    @Test
    void keyLogin() throws IOException {
        write(fs, "key/a", "a");
        J2sshSftpFileSystem byKey = login();
        byKey.setPrivateKey(privateKey);
        byKey.setChroot("/key");
        assertEquals(1, byKey.stat("a").getLength());
    }

    @Test
    void failedLoginDisconnects() throws Exception {
        J2sshSftpFileSystem wrong = login();
        wrong.setPassword("wrong");
        assertThrows(IOException.class, () -> wrong.stat("a"));
        for (int i = 0; i < 50 && !server.getActiveSessions().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(server.getActiveSessions().isEmpty());
    }
}
