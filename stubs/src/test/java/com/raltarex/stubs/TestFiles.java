package com.raltarex.stubs;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;

import javax.crypto.KeyGenerator;

/** Test helper: the files that several tests read or hand to the programs. */
public final class TestFiles {
    private TestFiles() {
    }

    public static Properties properties(Path file) throws Exception {
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            props.load(in);
        }
        return props;
    }

    /** A PKCS12 keystore, password changeit, with an AES key under the alias ism.config.encrypt.0. */
    public static Path keystoreWithSecretKey(Path file) throws Exception {
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        keystore.load(null, null);
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        keystore.setKeyEntry("ism.config.encrypt.0", generator.generateKey(), "changeit".toCharArray(), null);
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            keystore.store(out, "changeit".toCharArray());
        }
        return file;
    }
}
