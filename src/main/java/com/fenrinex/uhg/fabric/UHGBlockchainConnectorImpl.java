/*
 * Implements the connector by mapping each method onto a named chaincode function, with the
 * protobuf request serialized to bytes as its argument. Writes build a proposal with
 * buildProposalRequest and submit it through buildTransactionFuture on the target channel. Reads
 * call query and decode the returned bytes into the matching protobuf type. Decode errors are
 * rethrown as RuntimeException inside thenApply, so the caller's future completes exceptionally
 * and no exception is thrown at call time. Single-argument accumulator methods forward to their
 * channel overloads with defaultChannel, which setDefaults can replace. Registry methods always
 * use the fixed registry channel.
 */
package com.fenrinex.uhg.fabric;

import com.google.protobuf.InvalidProtocolBufferException;
import com.fenrinex.fabric.FabricConfig;
import com.fenrinex.fabric.FabricConnector;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.Accumulator;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.AddClaim;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.AddClaimResponse;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.AddMember;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.Events;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.GetAccumulator;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.GetPlan;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.History;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.Plan;
import com.fenrinex.uhg.fabric.proto.InsuredRegistry.ChannelId;
import com.fenrinex.uhg.fabric.proto.InsuredRegistry.GetChannel;
import com.fenrinex.uhg.fabric.proto.InsuredRegistry.MemberList;

import java.util.concurrent.CompletableFuture;

import org.hyperledger.fabric.sdk.BlockEvent.TransactionEvent;
import org.hyperledger.fabric.sdk.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UHGBlockchainConnectorImpl extends FabricConnector implements UHGBlockchainConnector {
    private static final String ACCUMULATOR_CHAINCODE_NAME = "accumulator";
    private static final String INSUREDREGISTRY_CHAINCODE = "insuredregistry";
    /**
     * The registry channel has the same name as the registry chaincode.
     */
    private static final String INSURED_REGISTRY_CHANNEL = INSUREDREGISTRY_CHAINCODE;

    /**
     * Starts non-null, so single-argument accumulator calls go to the registry channel until
     * setDefaults picks another one.
     */
    private String defaultChannel = INSURED_REGISTRY_CHANNEL;
    private static final Logger logger = LoggerFactory.getLogger(UHGBlockchainConnectorImpl.class);

    /**
     * Package-private, so code outside this package obtains instances through
     * UHGBlockchainConnectorFactory.
     */
    UHGBlockchainConnectorImpl(User user, FabricConfig fabricConfig) throws Exception {
        super(user, fabricConfig);
    }

    @Override
    public CompletableFuture<TransactionEvent> addPlan(Plan message) {
        // This guard only trips after setDefaults(null), because the field starts with a value.
        // The same check opens every single-argument overload.
        if (defaultChannel == null) throw new IllegalStateException("Default values not set");
        return addPlan(message, defaultChannel);
    }

    @Override
    public CompletableFuture<TransactionEvent> addPlan(Plan message, String channel) {
        // Chaincode function name, chaincode and payload are bound into the proposal first, and
        // the channel is chosen only when the transaction is submitted.
        return buildTransactionFuture(buildProposalRequest("AddPlan", ACCUMULATOR_CHAINCODE_NAME, message.toByteArray()), channel);
    }

    @Override
    public CompletableFuture<Plan> getPlan(GetPlan planDetails) {
        if (defaultChannel == null) throw new IllegalStateException("Default values not set");
        return getPlan(planDetails, defaultChannel);
    }

    @Override
    public CompletableFuture<Plan> getPlan(GetPlan planDetails, String channel) {
        // query takes the channel before the payload, the reverse of the write path, where the
        // channel is passed separately.
        return query("GetPlan", ACCUMULATOR_CHAINCODE_NAME, channel, planDetails.toByteArray())
                .thenApply(query -> {
                    try {
                        return Plan.parseFrom(query);
                    } catch (InvalidProtocolBufferException e) {
                        // The lambda in thenApply cannot throw the checked protobuf exception, so
                        // it is wrapped. Callers see it as the cause of the exceptional
                        // completion.
                        throw new RuntimeException(e);
                    }
                });
    }

    @Override
    public CompletableFuture<TransactionEvent> addMemberToPlan(AddMember memberDetails) {
        if (defaultChannel == null) throw new IllegalStateException("Default values not set");
        return addMemberToPlan(memberDetails, defaultChannel);
    }

    @Override
    public CompletableFuture<TransactionEvent> addMemberToPlan(AddMember memberDetails, String channel) {
        return buildTransactionFuture(buildProposalRequest("AddMember", ACCUMULATOR_CHAINCODE_NAME, memberDetails.toByteArray()), channel);
    }

    @Override
    public CompletableFuture<AddClaimResponse> addClaim(AddClaim claimData) {
        if (defaultChannel == null) throw new IllegalStateException("Default values not set");
        return addClaim(claimData, defaultChannel);
    }

    @Override
    public CompletableFuture<AddClaimResponse> addClaim(AddClaim claimData, String channel) {
        // Captured when the call is made, so the logged time covers proposal, submission and
        // waiting for the transaction event, up to decoding.
        long startTime = System.currentTimeMillis();
        return buildTransactionFuture(buildProposalRequest("AddClaim", ACCUMULATOR_CHAINCODE_NAME, claimData.toByteArray()), channel)
                .thenApply(transactionEvent -> {
                    // A null or invalid event fails the future instead of yielding an empty
                    // response.
                    if (transactionEvent == null || !transactionEvent.isValid()) {
                        throw new RuntimeException("Transaction failure");
                    }
                    // The chaincode's reply is read from the first transaction action's proposal
                    // response payload and decoded as AddClaimResponse. Any further actions are
                    // ignored.
                    if (transactionEvent.getTransactionActionInfoCount() > 0) {
                        AddClaimResponse entityRef;
                        try {
                            byte[] responseBytes = transactionEvent.getTransactionActionInfo(0).getProposalResponsePayload();
                            entityRef = AddClaimResponse.parseFrom(responseBytes);
                        } catch (InvalidProtocolBufferException e) {
                            throw new RuntimeException(e);
                        }
                        // Logs elapsed milliseconds, for example 1200 if the event arrives 1.2
                        // seconds after the call.
                        logger.info("Transaction time = " + (System.currentTimeMillis() - startTime));
                        return entityRef;
                    } else {
                        // A valid event with no action info has no payload to decode, so it is
                        // treated as a failure.
                        throw new RuntimeException("Empty transaction info count");
                    }
                });
    }

    @Override
    public CompletableFuture<History> getAccumulatorHistory(GetAccumulator accumulatorData) {
        if (defaultChannel == null) throw new IllegalStateException("Default values not set");
        return getAccumulatorHistory(accumulatorData, defaultChannel);
    }

    @Override
    public CompletableFuture<History> getAccumulatorHistory(GetAccumulator accumulatorData, String channel) {
        // Reads the accumulator's history through the GetHistory function, with the same request
        // type that getAccumulator and getEventLogs send.
        return query("GetHistory", ACCUMULATOR_CHAINCODE_NAME, channel, accumulatorData.toByteArray())
                .thenApply(query -> {
                    try {
                        return History.parseFrom(query);
                    } catch (InvalidProtocolBufferException e) {
                        throw new RuntimeException(e);
                    }
                });
    }

    @Override
    public CompletableFuture<Events> getEventLogs(GetAccumulator accumulatorData) {
        if (defaultChannel == null) throw new IllegalStateException("Default values not set");
        return getEventLogs(accumulatorData, defaultChannel);
    }

    @Override
    public CompletableFuture<Events> getEventLogs(GetAccumulator accumulatorData, String channel) {
        return query("GetEvents", ACCUMULATOR_CHAINCODE_NAME, channel, accumulatorData.toByteArray())
                .thenApply(query -> {
                    try {
                        return Events.parseFrom(query);
                    } catch (InvalidProtocolBufferException e) {
                        throw new RuntimeException(e);
                    }
                });
    }

    @Override
    public CompletableFuture<Accumulator> getAccumulator(GetAccumulator accumulatorData) {
        if (defaultChannel == null) throw new IllegalStateException("Default values not set");
        return getAccumulator(accumulatorData, defaultChannel);
    }

    @Override
    public CompletableFuture<Accumulator> getAccumulator(GetAccumulator accumulatorData, String channel) {
        return query("GetAccumulator", ACCUMULATOR_CHAINCODE_NAME, channel, accumulatorData.toByteArray())
                .thenApply(query -> {
                    try {
                        return Accumulator.parseFrom(query);
                    } catch (InvalidProtocolBufferException e) {
                        throw new RuntimeException(e);
                    }
                });
    }

    @Override
    public CompletableFuture<ChannelId> getChannelId(GetChannel message) {
        // Registry reads ignore defaultChannel and always target the fixed registry channel.
        return query("GetChannel", INSUREDREGISTRY_CHAINCODE, INSURED_REGISTRY_CHANNEL, message.toByteArray())
                .thenApply(query -> {
                    try {
                        return ChannelId.parseFrom(query);
                    } catch (InvalidProtocolBufferException e) {
                        throw new RuntimeException(e);
                    }
                });
    }

    @Override
    public CompletableFuture<MemberList> getMembersFromRegistry() {
        // Sends no argument bytes, unlike every other call here.
        return query("GetAllMembers", INSUREDREGISTRY_CHAINCODE, INSURED_REGISTRY_CHANNEL)
                .thenApply(query -> {
                    try {
                        return MemberList.parseFrom(query);
                    } catch (InvalidProtocolBufferException e) {
                        throw new RuntimeException(e);
                    }
                });
    }

    @Override
    public CompletableFuture<TransactionEvent> addMembersToRegistry(MemberList message) {
        // The whole member list is submitted as one transaction on the registry channel.
        return buildTransactionFuture(buildProposalRequest("AddMembers", INSUREDREGISTRY_CHAINCODE, message.toByteArray()), INSURED_REGISTRY_CHANNEL);
    }

    @Override
    public void setDefaults(String channel) {
        // No validation is done, so passing null makes every single-argument accumulator method
        // throw IllegalStateException.
        this.defaultChannel = channel;
    }
}
