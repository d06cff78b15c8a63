/*
 * Sets up a network using the config's admin as user context, one channel at a time. Each channel
 * is created on the first orderer and every configured peer joins it. Then each of its chaincodes
 * is installed on those peers, endorsed for instantiation with init and no arguments, and
 * committed through the orderer. Every step blocks, and the first failure throws and stops
 * everything after it. Channels and chaincodes handled before the failure are left as they are.
 */
package com.fenrinex.fabric.utils;

import com.fenrinex.fabric.FabricConfig;
import com.fenrinex.fabric.FabricConnector;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.ChaincodeResponse;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.ChannelConfiguration;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.InstallProposalRequest;
import org.hyperledger.fabric.sdk.InstantiateProposalRequest;
import org.hyperledger.fabric.sdk.Orderer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.TransactionRequest;
import org.hyperledger.fabric.sdk.security.CryptoSuite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepares a fresh network: creates each configured channel, joins the peers to it,
 * installs its chaincodes on the peers and instantiates them on the channel.
 */
public class Configurator {
    private static final Logger logger = LoggerFactory.getLogger(Configurator.class);

    public static void configNetwork(FabricConfig config) throws Exception {
        HFClient client = HFClient.createNewInstance();
        client.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
        client.setUserContext(config.getAdmin());
        // Only the first orderer is used; an empty orderers list throws IndexOutOfBoundsException
        // before any channel is created.
        FabricConfig.Node ordererNode = config.getOrderers().get(0);

        for (FabricConfig.ChannelConfig channelConfig : config.getChannels()) {
            // The SDK binds an Orderer object to a single channel, so each channel gets a fresh
            // one built from the same name and URL.
            Orderer orderer = client.newOrderer(ordererNode.name, ordererNode.url);
            logger.info("Create channel {}", channelConfig.name);
            ChannelConfiguration channelConfiguration = new ChannelConfiguration(channelConfig.txFile);
            // The channel configuration is signed by the admin, the same user set as the client's
            // context above.
            Channel channel = client.newChannel(channelConfig.name, orderer, channelConfiguration,
                    client.getChannelConfigurationSignature(channelConfiguration, config.getAdmin()));
            for (FabricConfig.Node peerNode : config.getPeers()) {
                logger.info("Join peer {} to channel {}", peerNode.name, channelConfig.name);
                // A new Peer object is made for each channel and joined with the options
                // FabricConnector.peerOptions returns.
                channel.joinPeer(client.newPeer(peerNode.name, peerNode.url), FabricConnector.peerOptions());
            }
            // The SDK refuses proposals on a channel that is not initialized, so this must come
            // after the joins and before any install or instantiate.
            channel.initialize();

            for (FabricConfig.Chaincode chaincode : channelConfig.chaincodes) {
                ChaincodeID chaincodeID = ChaincodeID.newBuilder()
                        .setName(chaincode.name).setVersion(chaincode.version).build();
                // valueOf throws IllegalArgumentException for a name that is not a constant, e.g.
                // java in lower case, before anything is installed.
                TransactionRequest.Type language = TransactionRequest.Type.valueOf(chaincode.language);

                logger.info("Install chaincode {} on channel {} peers", chaincode.name, channelConfig.name);
                InstallProposalRequest install = client.newInstallProposalRequest();
                install.setChaincodeID(chaincodeID);
                install.setChaincodeLanguage(language);
                install.setChaincodeSourceLocation(chaincode.path);
                // Install goes to every peer joined to this channel, and check stops the run if
                // any one of them rejects it.
                check(client.sendInstallProposal(install, channel.getPeers()));

                logger.info("Instantiate chaincode {} on channel {}", chaincode.name, channelConfig.name);
                InstantiateProposalRequest instantiate = client.newInstantiationProposalRequest();
                instantiate.setChaincodeID(chaincodeID);
                instantiate.setChaincodeLanguage(language);
                instantiate.setFcn("init");
                instantiate.setArgs(new String[0]);
                // Instantiation is endorsed by the channel's peers, and only a full set of
                // successful responses is sent on as a transaction.
                Collection<ProposalResponse> responses = channel.sendInstantiationProposal(instantiate);
                check(responses);
                // The future completes when the SDK sees the transaction committed; after 60
                // seconds get throws TimeoutException and the run stops.
                channel.sendTransaction(responses).get(60, TimeUnit.SECONDS);
            }
            // shutdown(true) forces this channel's connections closed; the next channel builds its
            // own orderer and peers.
            channel.shutdown(true);
        }
    }

    /**
     * Throws on the first response whose status is not SUCCESS, with the peer's name and message.
     * An empty collection passes silently.
     */
    private static void check(Collection<ProposalResponse> responses) {
        for (ProposalResponse response : responses) {
            if (response.getStatus() != ChaincodeResponse.Status.SUCCESS) {
                throw new RuntimeException(response.getPeer().getName() + ": " + response.getMessage());
            }
        }
    }
}
