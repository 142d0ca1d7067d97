package com.github.welvatro.sftp;

import com.github.welvatro.FileSystemTestBase;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * One embedded SSH server with password and key login that both SFTP clients can use.
 */
abstract class SftpTestBase extends FileSystemTestBase {

    @TempDir
    static Path root;

    static SshServer server;

    static KeyPair userKey;

    /** The user's private key as PKCS#1 PEM, which both clients read. */
    static byte[] privateKey;

    @BeforeAll
    static void startServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        userKey = generator.generateKeyPair();
        byte[] pkcs8 = userKey.getPrivate().getEncoded();
        // a 2048-bit key's PKCS#8 header is 26 bytes, the PKCS#1 key follows it
        privateKey = ("-----BEGIN RSA PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(Arrays.copyOfRange(pkcs8, 26, pkcs8.length))
                + "\n-----END RSA PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII);

        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(root.resolve("host.key"));
        hostKey.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        server.setKeyPairProvider(hostKey);
        server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
        server.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(userKey.getPublic(), key));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.resolve("home")));
        Files.createDirectories(root.resolve("home"));
        List<KeyExchangeFactory> kex = new ArrayList<>(server.getKeyExchangeFactories());
        kex.add(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg1));
        server.setKeyExchangeFactories(kex);
        List<NamedFactory<Cipher>> ciphers = new ArrayList<>(server.getCipherFactories());
        ciphers.add(BuiltinCiphers.blowfishcbc);
        ciphers.add(BuiltinCiphers.tripledescbc);
        server.setCipherFactories(ciphers);
        server.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop(true);
    }
}
