package com.brivaro.pos.forms;

import java.io.File;

/** The terminal's configuration, as read from its properties file. */
public interface AppProperties {

    /** The value of a key, or null when it is not set. */
    String getProperty(String key);

    /** This terminal's name, as written to cash sessions and backups. */
    String getHost();

    /** The properties file behind this configuration, or null if there is none. */
    File getConfigFile();
}
