package com.belvetec.ang.module;

import java.io.IOException;

/**
 * Interface for pluggable feature modules.
 * All feature modules implement this interface to be managed by ModuleManager.
 */
public interface FeatureModule {

    /**
     * Starts the feature module.
     */
    void start();

    /**
     * Stops the feature module and cleans up resources.
     * @throws IOException if cleanup fails
     */
    void stop() throws IOException;

    /**
     * Checks if the feature is currently enabled.
     * @return true if the feature is enabled
     */
    boolean isEnabled();

    /**
     * Returns the name of this feature module.
     * @return the feature name
     */
    String getName();
}
