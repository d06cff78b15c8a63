package com.fenrinex.devnet;

import com.google.protobuf.ByteString;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Logger;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import org.hyperledger.fabric.protos.common.Common.Block;
import org.hyperledger.fabric.protos.common.Common.ChannelHeader;
import org.hyperledger.fabric.protos.common.Common.Envelope;
import org.hyperledger.fabric.protos.common.Common.HeaderType;
import org.hyperledger.fabric.protos.common.Common.Payload;
import org.hyperledger.fabric.protos.common.Common.Status;
import org.hyperledger.fabric.protos.common.Configtx.Config;
import org.hyperledger.fabric.protos.common.Configtx.ConfigEnvelope;
import org.hyperledger.fabric.protos.common.Configtx.ConfigGroup;
import org.hyperledger.fabric.protos.common.Configtx.ConfigUpdate;
import org.hyperledger.fabric.protos.common.Configtx.ConfigUpdateEnvelope;
import org.hyperledger.fabric.protos.common.Configtx.ConfigValue;
import org.hyperledger.fabric.protos.msp.Identities.SerializedIdentity;
import org.hyperledger.fabric.protos.msp.MspConfigPackage.FabricMSPConfig;
import org.hyperledger.fabric.protos.msp.MspConfigPackage.MSPConfig;
import org.hyperledger.fabric.protos.orderer.Ab;
import org.hyperledger.fabric.protos.orderer.AtomicBroadcastGrpc;
import org.hyperledger.fabric.protos.peer.Chaincode.ChaincodeDeploymentSpec;
import org.hyperledger.fabric.protos.peer.Chaincode.ChaincodeID;
import org.hyperledger.fabric.protos.peer.Chaincode.ChaincodeInvocationSpec;
import org.hyperledger.fabric.protos.peer.DeliverGrpc;
import org.hyperledger.fabric.protos.peer.EndorserGrpc;
import org.hyperledger.fabric.protos.peer.EventsPackage;
import org.hyperledger.fabric.protos.peer.ProposalPackage.ChaincodeAction;
import org.hyperledger.fabric.protos.peer.ProposalPackage.ChaincodeHeaderExtension;
import org.hyperledger.fabric.protos.peer.ProposalPackage.ChaincodeProposalPayload;
import org.hyperledger.fabric.protos.peer.ProposalPackage.Proposal;
import org.hyperledger.fabric.protos.peer.ProposalPackage.SignedProposal;
import org.hyperledger.fabric.protos.peer.ProposalResponsePackage.Endorsement;
import org.hyperledger.fabric.protos.peer.ProposalResponsePackage.ProposalResponse;
import org.hyperledger.fabric.protos.peer.ProposalResponsePackage.ProposalResponsePayload;
import org.hyperledger.fabric.protos.peer.ProposalResponsePackage.Response;
import org.hyperledger.fabric.protos.common.Common.Header;

/**
 * Stand-in for the Hyperledger Fabric network, which can't run on these machines: one peer (endorser and
 * block delivery) and one orderer (broadcast and delivery), on localhost, speaking the gRPC protocol of
 * fabric-sdk-java, with the accumulator and insuredregistry chaincodes. State lives in memory.
 * Usage: Devnet CRYPTO_DIR [PEER_PORT ORDERER_PORT]
 */
public class Devnet {
    private static final Logger logger = Logger.getLogger(Devnet.class.getName());
    public static final String MSP_ID = "DevnetMSP";

    private final Map<String, Chaincode> chaincodes = new HashMap<>();
    private final Map<String, Ledger> ledgers = new ConcurrentHashMap<>();
    private final Set<String> joined = ConcurrentHashMap.newKeySet();
    private final Set<String> installed = ConcurrentHashMap.newKeySet();
    private final Map<String, Stub> endorsed = new ConcurrentHashMap<>();
    private final ByteString caCert;
    private final ByteString endorser;
    private final PrivateKey peerKey;
    private final Server peer;
    private final Server orderer;

    public Devnet(File cryptoDir, int peerPort, int ordererPort) throws Exception {
        chaincodes.put("accumulator", new AccumulatorChaincode());
        chaincodes.put("insuredregistry", new InsuredRegistryChaincode());
        caCert = ByteString.copyFrom(Files.readAllBytes(new File(cryptoDir, "ca.pem").toPath()));
        endorser = SerializedIdentity.newBuilder().setMspid(MSP_ID)
                .setIdBytes(ByteString.copyFrom(Files.readAllBytes(new File(cryptoDir, "peer0.pem").toPath())))
                .build().toByteString();
        String pem = new String(Files.readAllBytes(new File(cryptoDir, "peer0.key").toPath()), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----|\\s", "");
        peerKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        peer = NettyServerBuilder.forAddress(new java.net.InetSocketAddress("localhost", peerPort))
                .addService(new EndorserService()).addService(new PeerDeliverService()).build().start();
        orderer = NettyServerBuilder.forAddress(new java.net.InetSocketAddress("localhost", ordererPort))
                .addService(new OrdererService()).build().start();
        logger.info(String.format("Devnet peer on localhost:%d, orderer on localhost:%d", peerPort, ordererPort));
    }

    public void stop() {
        peer.shutdownNow();
        orderer.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Devnet devnet = new Devnet(new File(args.length > 0 ? args[0] : "network/crypto"),
                args.length > 1 ? Integer.parseInt(args[1]) : 7051, args.length > 2 ? Integer.parseInt(args[2]) : 7050);
        devnet.peer.awaitTermination();
    }

    private static ChannelHeader channelHeader(Payload payload) throws Exception {
        return ChannelHeader.parseFrom(payload.getHeader().getChannelHeader());
    }

    // ---------------------------------------------------------------- peer: endorser

    private class EndorserService extends EndorserGrpc.EndorserImplBase {
        /**
         * Unlike a Fabric peer, this stub never checks the proposal's signature or creator. The
         * ChaincodeAction it endorses carries only the response and the chaincode name, with no
         * read-write set or events.
         */
        @Override
        public void processProposal(SignedProposal signed, StreamObserver<ProposalResponse> observer) {
            ProposalResponse.Builder result = ProposalResponse.newBuilder().setVersion(1);
            try {
                Proposal proposal = Proposal.parseFrom(signed.getProposalBytes());
                ChannelHeader header = ChannelHeader.parseFrom(Header.parseFrom(proposal.getHeader()).getChannelHeader());
                String name = ChaincodeHeaderExtension.parseFrom(header.getExtension()).getChaincodeId().getName();
                List<ByteString> args = ChaincodeInvocationSpec.parseFrom(ChaincodeProposalPayload.parseFrom(
                        proposal.getPayload()).getInput()).getChaincodeSpec().getInput().getArgsList();
                String function = args.isEmpty() ? "" : args.get(0).toStringUtf8();
                Response response = endorse(header, name, function, args.subList(Math.min(1, args.size()), args.size()));
                result.setResponse(response);
                if (response.getStatus() == 200) {
                    ByteString payload = ProposalResponsePayload.newBuilder()
                            .setProposalHash(ByteString.copyFrom(MessageDigest.getInstance("SHA-256").digest(signed.getProposalBytes().toByteArray())))
                            .setExtension(ChaincodeAction.newBuilder().setResponse(response)
                                    .setChaincodeId(ChaincodeID.newBuilder().setName(name)).build().toByteString())
                            .build().toByteString();
                    Signature signature = Signature.getInstance("SHA256withECDSA");
                    signature.initSign(peerKey);
                    signature.update(payload.concat(endorser).toByteArray());
                    result.setPayload(payload).setEndorsement(Endorsement.newBuilder()
                            .setEndorser(endorser).setSignature(ByteString.copyFrom(signature.sign())));
                }
            } catch (Exception e) {
                result.setResponse(Chaincode.error(e.toString()));
            }
            observer.onNext(result.build());
            observer.onCompleted();
        }
    }

    private Response endorse(ChannelHeader header, String name, String function, List<ByteString> args) throws Exception {
        String channel = header.getChannelId();
        switch (name) {
            case "cscc":
                if ("JoinChain".equals(function)) {
                    // A Fabric peer builds its ledger from this genesis block. Here the block only
                    // supplies the channel name, and that channel must already exist on the
                    // in-process orderer.
                    Block block = Block.parseFrom(args.get(0));
                    String id = channelHeader(Payload.parseFrom(Envelope.parseFrom(block.getData().getData(0)).getPayload())).getChannelId();
                    if (!ledgers.containsKey(id)) {
                        return Chaincode.error("channel " + id + " does not exist on the orderer");
                    }
                    joined.add(id);
                    return Chaincode.OK;
                } else if ("GetConfigBlock".equals(function)) {
                    Ledger ledger = joinedLedger(args.get(0).toStringUtf8());
                    return ledger == null ? Chaincode.error("channel " + args.get(0).toStringUtf8() + " not found")
                            : Response.newBuilder().setStatus(200).setPayload(ledger.waitForBlock(0, 0).toByteString()).build();
                }
                break;
            case "lscc":
                // Only the chaincode name is recorded, and the code package is ignored.
                // Invocations always run the built-in Java class of that name, whereas Fabric runs
                // the package that was installed.
                if ("install".equals(function)) {
                    String cc = ChaincodeDeploymentSpec.parseFrom(args.get(0)).getChaincodeSpec().getChaincodeId().getName();
                    if (!chaincodes.containsKey(cc)) {
                        return Chaincode.error("the devnet has no chaincode named " + cc);
                    }
                    installed.add(cc);
                    return Chaincode.OK;
                } else if ("deploy".equals(function)) {
                    Ledger ledger = joinedLedger(channel);
                    String cc = ChaincodeDeploymentSpec.parseFrom(args.get(1)).getChaincodeSpec().getChaincodeId().getName();
                    if (ledger == null || !installed.contains(cc)) {
                        return Chaincode.error(ledger == null ? "channel " + channel + " not found" : "chaincode " + cc + " is not installed");
                    }
                    Stub stub = new Stub(header.getTxId(), "lscc", ledger);
                    if (stub.getState(cc) != null) {
                        return Chaincode.error("chaincode " + cc + " is already instantiated on channel " + channel);
                    }
                    stub.putState(cc, args.get(1).toByteArray());
                    endorsed.put(stub.txId, stub);
                    return Chaincode.OK;
                }
                break;
            default:
                Ledger ledger = joinedLedger(channel);
                if (ledger == null) {
                    return Chaincode.error("channel " + channel + " not found");
                }
                if (!ledger.state.containsKey("lscc\0" + name)) {
                    return Chaincode.error("chaincode " + name + " is not instantiated on channel " + channel);
                }
                Stub stub = new Stub(header.getTxId(), name, ledger);
                Response response = chaincodes.get(name).invoke(stub, function, args);
                if (response.getStatus() == 200 && !stub.writes.isEmpty()) {
                    endorsed.put(stub.txId, stub);
                }
                return response;
        }
        return Chaincode.error(String.format("unknown function %s of %s", function, name));
    }

    private Ledger joinedLedger(String channel) {
        return joined.contains(channel) ? ledgers.get(channel) : null;
    }

    // ---------------------------------------------------------------- orderer: broadcast

    private class OrdererService extends AtomicBroadcastGrpc.AtomicBroadcastImplBase {
        @Override
        public StreamObserver<Envelope> broadcast(StreamObserver<Ab.BroadcastResponse> observer) {
            return new StreamObserver<Envelope>() {
                @Override
                public void onNext(Envelope envelope) {
                    Status status;
                    String info = "";
                    try {
                        Payload payload = Payload.parseFrom(envelope.getPayload());
                        ChannelHeader header = channelHeader(payload);
                        if (header.getType() == HeaderType.CONFIG_UPDATE_VALUE) {
                            status = createChannel(header.getChannelId(), ConfigUpdate.parseFrom(
                                    ConfigUpdateEnvelope.parseFrom(payload.getData()).getConfigUpdate()));
                        } else if (!ledgers.containsKey(header.getChannelId())) {
                            status = Status.NOT_FOUND;
                        } else {
                            // Unlike a Fabric orderer, which orders transactions and leaves
                            // validation to the peers, this stub commits at once with the Stub it
                            // kept from endorsement under that transaction id. It checks no
                            // signatures or policies.
                            info = ledgers.get(header.getChannelId()).commit(envelope, endorsed.remove(header.getTxId())).name();
                            status = Status.SUCCESS;
                        }
                    } catch (Exception e) {
                        status = Status.BAD_REQUEST;
                        info = e.toString();
                        logger.warning("Broadcast failed: " + info);
                    }
                    observer.onNext(Ab.BroadcastResponse.newBuilder().setStatus(status).setInfo(info).build());
                }

                @Override
                public void onError(Throwable t) {
                }

                @Override
                public void onCompleted() {
                    observer.onCompleted();
                }
            };
        }

        @Override
        public StreamObserver<Envelope> deliver(StreamObserver<Ab.DeliverResponse> observer) {
            return deliverBlocks(observer, false,
                    block -> Ab.DeliverResponse.newBuilder().setBlock(block).build(),
                    status -> Ab.DeliverResponse.newBuilder().setStatus(status).build());
        }
    }

    /**
     * The channel config holds only an Application group with one MSP per organization named in
     * the write set, each trusting the single CA certificate. Fabric would also add policies and
     * orderer settings built from the consortium.
     */
    private synchronized Status createChannel(String channel, ConfigUpdate update) {
        if (ledgers.containsKey(channel)) {
            return Status.BAD_REQUEST;
        }
        ConfigGroup.Builder application = ConfigGroup.newBuilder();
        for (String org : update.getWriteSet().getGroupsOrThrow("Application").getGroupsMap().keySet()) {
            MSPConfig msp = MSPConfig.newBuilder().setType(0).setConfig(FabricMSPConfig.newBuilder()
                    .setName(org).addRootCerts(caCert).build().toByteString()).build();
            application.putGroups(org, ConfigGroup.newBuilder()
                    .putValues("MSP", ConfigValue.newBuilder().setValue(msp.toByteString()).build()).build());
        }
        ConfigEnvelope config = ConfigEnvelope.newBuilder().setConfig(Config.newBuilder()
                .setChannelGroup(ConfigGroup.newBuilder().putGroups("Application", application.build()))).build();
        Payload payload = Payload.newBuilder()
                .setHeader(Header.newBuilder().setChannelHeader(ChannelHeader.newBuilder()
                        .setType(HeaderType.CONFIG_VALUE).setChannelId(channel).build().toByteString()))
                .setData(config.toByteString()).build();
        ledgers.put(channel, new Ledger(channel, Envelope.newBuilder().setPayload(payload.toByteString()).build()));
        logger.info("Created channel " + channel);
        return Status.SUCCESS;
    }

    // ---------------------------------------------------------------- block delivery (orderer and peer)

    private class PeerDeliverService extends DeliverGrpc.DeliverImplBase {
        @Override
        public StreamObserver<Envelope> deliver(StreamObserver<EventsPackage.DeliverResponse> observer) {
            return deliverBlocks(observer, true,
                    block -> EventsPackage.DeliverResponse.newBuilder().setBlock(block).build(),
                    status -> EventsPackage.DeliverResponse.newBuilder().setStatus(status).build());
        }
    }

    private <R> StreamObserver<Envelope> deliverBlocks(StreamObserver<R> observer, boolean peerSide,
                                                        Function<Block, R> block, Function<Status, R> status) {
        ServerCallStreamObserver<R> call = (ServerCallStreamObserver<R>) observer;
        return new StreamObserver<Envelope>() {
            @Override
            public void onNext(Envelope envelope) {
                try {
                    Payload payload = Payload.parseFrom(envelope.getPayload());
                    String channel = channelHeader(payload).getChannelId();
                    Ab.SeekInfo seek = Ab.SeekInfo.parseFrom(payload.getData());
                    Ledger ledger = peerSide ? joinedLedger(channel) : ledgers.get(channel);
                    if (ledger == null) {
                        observer.onNext(status.apply(Status.NOT_FOUND));
                        observer.onCompleted();
                        return;
                    }
                    long start = position(seek.getStart(), ledger, 0);
                    long stop = position(seek.getStop(), ledger, Long.MAX_VALUE);
                    boolean wait = seek.getBehavior() == Ab.SeekInfo.SeekBehavior.BLOCK_UNTIL_READY;
                    Thread thread = new Thread(() -> {
                        try {
                            for (long n = start; n <= stop && !call.isCancelled(); ) {
                                Block b = ledger.waitForBlock(n, 500);
                                if (b != null) {
                                    observer.onNext(block.apply(b));
                                    n++;
                                } else if (!wait) {
                                    observer.onNext(status.apply(Status.NOT_FOUND));
                                    observer.onCompleted();
                                    return;
                                }
                            }
                            if (!call.isCancelled()) {
                                observer.onNext(status.apply(Status.SUCCESS));
                                observer.onCompleted();
                            }
                        } catch (Exception e) {
                            logger.fine("Delivery ended: " + e);
                        }
                    }, "deliver-" + channel);
                    thread.setDaemon(true);
                    thread.start();
                } catch (Exception e) {
                    observer.onNext(status.apply(Status.BAD_REQUEST));
                    observer.onCompleted();
                }
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
            }
        };
    }

    private static long position(Ab.SeekPosition position, Ledger ledger, long max) {
        switch (position.getTypeCase()) {
            case SPECIFIED:
                return position.getSpecified().getNumber();
            case NEWEST:
                return ledger.height() - 1;
            case OLDEST:
                return 0;
            default:
                return max;
        }
    }
}
