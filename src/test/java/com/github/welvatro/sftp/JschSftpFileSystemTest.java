package com.github.welvatro.sftp;

import com.github.welvatro.FileSystem;
import com.jcraft.jsch.ChannelSftp;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JschSftpFileSystemTest extends SftpTestBase {

    @Override
    protected FileSystem fileSystem() {
        return new JschSftpFileSystem("127.0.0.1", server.getPort(), "user", "secret", null, null, "/chroot") {
            @Override
            protected ChannelSftp connect() throws IOException {
                connects++;
                return super.connect();
            }

            @Override
            protected void disconnect(ChannelSftp sftp) {
                disconnects++;
                super.disconnect(sftp);
            }
        };
    }

    @Test
    void keyLogin() throws IOException {
        write(fs, "key/a", "a");
        FileSystem byKey = new JschSftpFileSystem("127.0.0.1", server.getPort(), "user", privateKey);
        assertEquals(1, byKey.stat("/chroot/key/a").getLength());
    }
}
