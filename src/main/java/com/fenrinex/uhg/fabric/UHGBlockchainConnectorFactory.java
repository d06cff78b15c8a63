/*
 * Loads a FabricConfig once from a file path and hands that same config to each
 * UHGBlockchainConnectorImpl it creates, either with a given user or with a null user for the
 * admin connector.
 */
package com.fenrinex.uhg.fabric;

import com.fenrinex.fabric.FabricConfig;

import java.io.IOException;

import org.hyperledger.fabric.sdk.User;

public class UHGBlockchainConnectorFactory {
    private final FabricConfig fabricConfig;
    private String configPath;

    public UHGBlockchainConnectorFactory(String configPath) throws IOException {
        this.configPath = configPath;
        // Any read or parse failure surfaces here as IOException, so no factory exists without a
        // loaded config.
        this.fabricConfig = FabricConfig.getConfigFromFile(configPath);
    }

    public UHGBlockchainConnector getAdminBlockchainConnector() throws Exception {
        // Passes a null user, leaving the identity choice to the FabricConnector superclass.
        return new UHGBlockchainConnectorImpl(null, fabricConfig);
    }

    public UHGBlockchainConnector getBlockchainConnector(User user) throws Exception {
        // An explicit null check, so a missing user fails here with a clear message instead of
        // inside the superclass constructor.
        if (user == null) {
            throw new NullPointerException("User can't be null");
        }

        return new UHGBlockchainConnectorImpl(user, fabricConfig);
    }
}
