package com.belvetec.ang.module;

import android.util.Log;
import java.util.Arrays;
import java.util.List;

/**
 * Manages all pluggable feature modules.
 * Provides centralized lifecycle management (start/stop).
 * Modules are checked for enabled state before starting.
 */
public final class ModuleManager {
    public static final ModuleManager INSTANCE = new ModuleManager();

    private static final String TAG = "ModuleManager";

    private final List<FeatureModule> modules;

    private ModuleManager() {
        // Fixed-size list whose order is the start and stop order: fragmentation always before
        // Custom DNS.
        this.modules = Arrays.asList(
                new FragmentationModule(),
                new CustomDNSModule()
        );
    }

    /**
     * Starts all enabled feature modules.
     */
    public void startAll() {
        for (FeatureModule module : modules) {
            // Exceptions from isEnabled are caught too, so that module is skipped and logged.
            try {
                if (module.isEnabled()) {
                    module.start();
                }
            } catch (Exception e) {
                // A failing module must not prevent the others from starting
                Log.e(TAG, "Failed to start module " + module.getClass().getSimpleName(), e);
            }
        }
    }

    /**
     * Stops all feature modules.
     */
    public void stopAll() {
        // Stop is called on every module, enabled or not, so stop must tolerate a module that
        // never started.
        for (FeatureModule module : modules) {
            try {
                module.stop();
            } catch (Exception e) {
                // A failing module must not prevent the others from stopping
            }
        }
    }

    /**
     * Checks if fragmentation module is enabled.
     * @return true if fragmentation is enabled
     */
    public boolean isFragmentationEnabled() {
        // get() would throw if no FragmentationModule were listed; the fixed list always holds
        // one.
        FragmentationModule fragment = modules.stream()
                .filter(m -> m instanceof FragmentationModule)
                .map(m -> (FragmentationModule) m)
                .findFirst()
                .get();
        return fragment.isEnabled();
    }

    /**
     * Checks if Custom DNS module is enabled.
     * @return true if Custom DNS is enabled
     */
    public boolean isCustomDNSEnabled() {
        // Same lookup as above; the fixed list always holds one CustomDNSModule.
        CustomDNSModule customDNS = modules.stream()
                .filter(m -> m instanceof CustomDNSModule)
                .map(m -> (CustomDNSModule) m)
                .findFirst()
                .get();
        return customDNS.isEnabled();
    }
}
