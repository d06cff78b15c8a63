/*
 * Command-line loader that picks a network config file, points the Fabric SDK at a
 * config.properties in the same directory, optionally configures the network, and then bulk-loads
 * data from files named by options. The config path comes from --config, then the NETWORK_CONFIG
 * environment variable, then the relative default. Loads run in a fixed order: members, plans,
 * plan-member links, then claims. The first three go through one admin connector; claims get the
 * connector factory and a user that is null here. An anonymous callback prints the progress of
 * each load.
 */
package com.fenrinex.uhg;

import com.fenrinex.fabric.FabricConfig;
import com.fenrinex.fabric.utils.Configurator;
import com.fenrinex.uhg.fabric.UHGBlockchainConnector;
import com.fenrinex.uhg.fabric.UHGBlockchainConnectorFactory;
import com.fenrinex.uhg.loader.ProgressCallback;
import com.fenrinex.uhg.loader.UHGLoader;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.hyperledger.fabric.sdk.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Loader {

    /**
     * Name of the environment variable read when --config is not given.
     */
    final public static String NETWORK_CONFIG = "NETWORK_CONFIG";
    /**
     * Relative path, so it resolves against the working directory.
     */
    public static String DEFAULT_NETWORK_CONFIG = "network/fabric-devnet.yaml";

    private static final Logger logger = LoggerFactory.getLogger(Loader.class);

    public static void main(String [] args) throws Exception {

        // Limit the common ForkJoinPool to a single thread
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "1");

        OptionParser parser = new OptionParser();

        // Each load option below takes one string argument, which is handed unchanged to the
        // matching UHGLoader method.
        final OptionSpec<String> configOption = parser.accepts("config", "Config file location").withRequiredArg().ofType(String.class);
        final OptionSpec<Void> networkConfig = parser.accepts("network-config", "Configure network");

        final OptionSpec<String> addMemberOption = parser.accepts("add-member", "Add members from the list").withRequiredArg().ofType(String.class);
        final OptionSpec<String> addPlanOption = parser.accepts("add-plan", "Add plans from the list").withRequiredArg().ofType(String.class);
        final OptionSpec<String> addPlanMemberOption = parser.accepts("add-plan-member", "Associate members with plans").withRequiredArg().ofType(String.class);
        final OptionSpec<String> addClaimOption = parser.accepts("add-claim", "Append claims").withRequiredArg().ofType(String.class);

        final OptionSpec<Void> helpOption = parser.acceptsAll(Arrays.asList("help", "h", "?"), "show help").forHelp();

        final OptionSet optionSet = parser.parse(args);
        // Checked before any config or network work, so --help does nothing else.
        if (optionSet.has(helpOption)) {
            parser.printHelpOn(System.out);
            return;
        }

        // Example: with no --config and NETWORK_CONFIG unset, configFile is
        // network/fabric-devnet.yaml, and the SDK reads network/config.properties.
        String configFile = optionSet.has(configOption)?optionSet.valueOf(configOption) :
                (System.getenv(NETWORK_CONFIG)!=null?System.getenv(NETWORK_CONFIG):DEFAULT_NETWORK_CONFIG);
        System.out.printf("Using config: %s\n", configFile);

        // SDK config is taken from config.properties next to the network config; configure the network if requested
        System.setProperty("org.hyperledger.fabric.sdk.configuration", Paths.get(new File(configFile).getAbsoluteFile().getParent(), "config.properties").toString());
        // The SDK properties path is already set at this point, before this or any connector
        // touches the SDK.
        if (optionSet.has(networkConfig)) {
            FabricConfig fabricConfig = FabricConfig.getConfigFromFile(configFile);
            Configurator.configNetwork(fabricConfig);
        }

        UHGBlockchainConnectorFactory connectorFactory = new UHGBlockchainConnectorFactory(configFile);

        User user = null;
        // This one admin connector serves the member, plan and plan-member loads.
        UHGBlockchainConnector blockchain = connectorFactory.getAdminBlockchainConnector();

        ProgressCallback progressCallback = new ProgressCallback() {
            @Override
            public void onProgress(String title, long current, long total, long average) {
                // Prints lines such as "Progress members: 500/2000. avg 12".
                System.out.printf("Progress %s: %s/%s. avg %s\n", title, current, total, average);
            }
        };

        // Members and plans load before plan-member links, so links are added after the records
        // they join.
        if(optionSet.has(addMemberOption)) {
            UHGLoader.addMembers(blockchain, optionSet.valueOf(addMemberOption), progressCallback);
        }

        if(optionSet.has(addPlanOption)) {
            UHGLoader.addPlans(blockchain, optionSet.valueOf(addPlanOption), progressCallback);
        }

        if (optionSet.has(addPlanMemberOption)) {
            UHGLoader.addPlanMembers(blockchain, optionSet.valueOf(addPlanMemberOption), progressCallback);
        }

        if (optionSet.has(addClaimOption)) {
            // nanoTime is monotonic, so the difference gives elapsed time whatever the wall clock
            // does.
            long begin = System.nanoTime();

            UHGLoader.addClaimsX(connectorFactory, user, optionSet.valueOf(addClaimOption), progressCallback);

            long end = System.nanoTime();
            long time = end - begin;
            // Splits the count into whole seconds and a nine-digit remainder, so 1234567890 prints
            // as 1.234567890.
            System.out.printf("Took %s.%09d nsec\n", time/1000000000, time%1000000000);
        }


    }

}
