package com.brivaro.pos.config;

import com.brivaro.pos.forms.AppConfig;

import java.awt.Component;

/**
 * A section of the settings: it shows some keys of the config file and writes them back.
 */
public interface PanelConfig {

    /** Fills the fields from the configuration. */
    void loadProperties(AppConfig config);

    /** Writes the fields into the configuration (the caller saves the file). */
    void saveProperties(AppConfig config);

    /** Whether a field was changed since the last load or save. */
    boolean hasChanged();

    /** The component that shows the section. */
    Component getConfigComponent();
}
