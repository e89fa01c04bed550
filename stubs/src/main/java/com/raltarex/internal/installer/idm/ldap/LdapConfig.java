/*
 * Stand-in for the configuration utility's LdapConfig, which has no dialog here. config() stages
 * settings (a later value replaces an earlier one) and answers SAVE in console mode, CANCEL
 * otherwise. commit(SAVE) writes the staged settings into the configuration store: the properties
 * file named by the system property com.raltarex.ism.config, else ism-configuration.properties in
 * the folder named by extend.local.config.dir; the store's other keys stay. commit(CANCEL) drops
 * them.
 */
package com.raltarex.internal.installer.idm.ldap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class LdapConfig {
    public enum CommitOperation {
        SAVE,
        CANCEL
    }

    private final RunState runState;
    private final Properties staged = new Properties();

    public LdapConfig(RunState runState) {
        this.runState = runState;
    }

    public CommitOperation config(Properties settings) {
        staged.putAll(settings);
        return runState.isConsoleMode() ? CommitOperation.SAVE : CommitOperation.CANCEL;
    }

    public void commit(CommitOperation operation) throws ConfigStoreException {
        if (operation == CommitOperation.SAVE) {
            File store = configStore();
            try {
                Properties props = load(store);
                props.putAll(staged);
                try (OutputStream out = new FileOutputStream(store)) {
                    props.store(out, null);
                }
            } catch (IOException e) {
                throw new ConfigStoreException("Cannot write the configuration store " + store, e);
            }
            if (LdapUtil.getLogger() != null) {
                LdapUtil.getLogger().info("Saved " + staged.size() + " settings to " + store);
            }
        }
        staged.clear();
    }

    public static Properties readSilent(File silentFile) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(silentFile)) {
            props.load(in);
        }
        return props;
    }

    private static File configStore() {
        String path = System.getProperty("com.raltarex.ism.config");
        if (path == null || path.isEmpty()) {
            return new File(System.getProperty("extend.local.config.dir"), "ism-configuration.properties");
        }
        return new File(path);
    }

    private static Properties load(File store) throws IOException {
        return store.exists() ? readSilent(store) : new Properties();
    }
}
