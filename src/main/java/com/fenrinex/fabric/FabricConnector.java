/*
 * Sends chaincode transactions and queries over Hyperledger Fabric channels as one user, running
 * the blocking SDK calls on a private thread pool and handing results back as CompletableFutures.
 * Both request paths go through getChannel, which builds each channel on first use from the
 * configured orderers and peers, all of them given the roles of peerOptions. A transaction starts
 * as a request from buildProposalRequest. buildTransactionFuture has it endorsed, rejects it
 * through checkResponses unless every endorsement succeeded and verified, and then submits it for
 * ordering. query runs the same check and returns one peer's payload.
 */
package com.fenrinex.fabric;

import java.util.Collection;
import java.util.EnumSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.hyperledger.fabric.sdk.BlockEvent.TransactionEvent;
import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.ChaincodeResponse;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.QueryByChaincodeRequest;
import org.hyperledger.fabric.sdk.TransactionProposalRequest;
import org.hyperledger.fabric.sdk.User;
import org.hyperledger.fabric.sdk.security.CryptoSuite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection to the Fabric network that a {@link FabricConfig} describes, acting as one user.
 * Channels are set up on first use with the configured peers and orderers.
 */
public class FabricConnector {
    private static final Logger logger = LoggerFactory.getLogger(FabricConnector.class);

    // Own threads: the common ForkJoinPool may be limited to a single thread
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "fabric-connector");
        thread.setDaemon(true);
        return thread;
    });

    protected final HFClient client;
    protected final FabricConfig config;

    public FabricConnector(User user, FabricConfig config) throws Exception {
        this.config = config;
        client = HFClient.createNewInstance();
        client.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
        // A null user means the connector acts as the configured admin.
        client.setUserContext(user != null ? user : config.getAdmin());
    }

    /**
     * The configuration names the peers (no service discovery); full blocks carry the chaincode's response.
     */
    public static Channel.PeerOptions peerOptions() {
        return Channel.PeerOptions.createPeerOptions()
                .setPeerRoles(EnumSet.of(Peer.PeerRole.ENDORSING_PEER, Peer.PeerRole.CHAINCODE_QUERY,
                        Peer.PeerRole.LEDGER_QUERY, Peer.PeerRole.EVENT_SOURCE))
                .registerEventsForBlocks();
    }

    /**
     * Synchronized so that two pool threads asking for the same unknown channel cannot both build
     * it. Once initialized, the client keeps the channel, and later calls return it from
     * client.getChannel.
     */
    protected synchronized Channel getChannel(String name) throws Exception {
        Channel channel = client.getChannel(name);
        if (channel == null) {
            channel = client.newChannel(name);
            for (FabricConfig.Node peer : config.getPeers()) {
                channel.addPeer(client.newPeer(peer.name, peer.url), peerOptions());
            }
            for (FabricConfig.Node orderer : config.getOrderers()) {
                channel.addOrderer(client.newOrderer(orderer.name, orderer.url));
            }
            try {
                channel.initialize();
            } catch (Exception e) {
                // drop the channel from the client, so that the next call sets it up again
                channel.shutdown(true);
                throw e;
            }
            logger.info("Channel {} initialized", name);
        }
        return channel;
    }

    public TransactionProposalRequest buildProposalRequest(String function, String chaincode, byte[]... args) {
        TransactionProposalRequest request = client.newTransactionProposalRequest();
        request.setChaincodeID(ChaincodeID.newBuilder().setName(chaincode).build());
        request.setFcn(function);
        request.setArgBytes(args);
        return request;
    }

    public CompletableFuture<TransactionEvent> buildTransactionFuture(TransactionProposalRequest request, String channelName) {
        // sendTransaction returns its own future for the commit, so thenCompose flattens the
        // nested future into one that completes with the transaction event.
        return CompletableFuture.supplyAsync(() -> {
            try {
                Channel channel = getChannel(channelName);
                Collection<ProposalResponse> responses = channel.sendTransactionProposal(request);
                checkResponses(responses);
                return channel.sendTransaction(responses);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, executor).thenCompose(future -> future);
    }

    public CompletableFuture<byte[]> query(String function, String chaincode, String channelName, byte[]... args) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                QueryByChaincodeRequest request = client.newQueryProposalRequest();
                request.setChaincodeID(ChaincodeID.newBuilder().setName(chaincode).build());
                request.setFcn(function);
                request.setArgBytes(args);
                Collection<ProposalResponse> responses = getChannel(channelName).queryByChaincode(request);
                checkResponses(responses);
                // checkResponses throws on an empty collection, so next() always finds an element;
                // only the first response's payload is returned.
                return responses.iterator().next().getChaincodeActionResponsePayload();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    /**
     * Stops at the first problem it finds. That is either no responses at all, or, per response, a
     * status other than SUCCESS (whose own message becomes the exception text) or an endorsement
     * that did not verify, reported with the peer's name.
     */
    private static void checkResponses(Collection<ProposalResponse> responses) {
        if (responses.isEmpty()) {
            throw new RuntimeException("No proposal responses");
        }
        for (ProposalResponse response : responses) {
            if (response.getStatus() != ChaincodeResponse.Status.SUCCESS) {
                throw new RuntimeException(response.getMessage());
            }
            if (!response.isVerified()) {
                throw new RuntimeException("Endorsement of " + response.getPeer().getName() + " is not verified");
            }
        }
    }
}
