/*
 * Asynchronous contract for calling two chaincodes, an insured-member registry and a claim
 * accumulator, with request and response types taken from generated protobuf classes. Registry
 * methods take no channel argument. Each accumulator operation comes in a pair: one overload takes
 * an explicit channel, and the other uses a default channel set through setDefaults. Writes
 * resolve to the committed BlockEvent.TransactionEvent, or to a decoded response, and reads
 * resolve to the decoded protobuf reply.
 */
package com.fenrinex.uhg.fabric;

import com.fenrinex.uhg.fabric.proto.ClaimAccumulator;
import com.fenrinex.uhg.fabric.proto.InsuredRegistry;

import java.util.concurrent.CompletableFuture;

import org.hyperledger.fabric.sdk.BlockEvent;

public interface UHGBlockchainConnector {
    // InsuredRegistry chaincode
    CompletableFuture<InsuredRegistry.ChannelId> getChannelId(InsuredRegistry.GetChannel message);
    /**
     * Takes no input and resolves to the whole member list kept by the registry.
     */
    CompletableFuture<InsuredRegistry.MemberList> getMembersFromRegistry();
    /**
     * Write call that resolves once the transaction event arrives, not to a decoded reply.
     */
    CompletableFuture<BlockEvent.TransactionEvent> addMembersToRegistry(InsuredRegistry.MemberList message);

    // Accumulator chaincode
    CompletableFuture<BlockEvent.TransactionEvent> addPlan(ClaimAccumulator.Plan message);
    /**
     * The channel argument selects the ledger the plan is written to, so a single accumulator
     * chaincode can serve several channels.
     */
    CompletableFuture<BlockEvent.TransactionEvent> addPlan(ClaimAccumulator.Plan message, String channel);

    CompletableFuture<ClaimAccumulator.Plan> getPlan(ClaimAccumulator.GetPlan planDetails);
    CompletableFuture<ClaimAccumulator.Plan> getPlan(ClaimAccumulator.GetPlan planDetails, String channel);

    CompletableFuture<BlockEvent.TransactionEvent> addMemberToPlan(ClaimAccumulator.AddMember memberDetails);
    CompletableFuture<BlockEvent.TransactionEvent> addMemberToPlan(ClaimAccumulator.AddMember memberDetails, String channel);

    /**
     * Unlike the other writes, this resolves to a response decoded from the transaction's payload.
     */
    CompletableFuture<ClaimAccumulator.AddClaimResponse> addClaim(ClaimAccumulator.AddClaim claimData);
    CompletableFuture<ClaimAccumulator.AddClaimResponse> addClaim(ClaimAccumulator.AddClaim claimData, String channel);

    CompletableFuture<ClaimAccumulator.History> getAccumulatorHistory(ClaimAccumulator.GetAccumulator accumulatorData);
    CompletableFuture<ClaimAccumulator.History> getAccumulatorHistory(ClaimAccumulator.GetAccumulator accumulatorData, String channel);

    CompletableFuture<ClaimAccumulator.Events> getEventLogs(ClaimAccumulator.GetAccumulator accumulatorData);
    CompletableFuture<ClaimAccumulator.Events> getEventLogs(ClaimAccumulator.GetAccumulator accumulatorData, String channel);

    CompletableFuture<ClaimAccumulator.Accumulator> getAccumulator(ClaimAccumulator.GetAccumulator accumulatorData);
    CompletableFuture<ClaimAccumulator.Accumulator> getAccumulator(ClaimAccumulator.GetAccumulator accumulatorData, String channel);

    /**
     * Sets the channel used by every single-argument accumulator overload.
     */
    void setDefaults(String channel);
}
