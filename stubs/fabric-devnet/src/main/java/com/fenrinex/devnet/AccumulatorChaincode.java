package com.fenrinex.devnet;

import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.Accumulator;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.AddClaim;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.AddClaimResponse;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.AddMember;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.Claim;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.Events;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.GetAccumulator;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.GetPlan;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.History;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator.Plan;
import com.google.protobuf.ByteString;

import java.security.MessageDigest;
import java.util.List;

import org.hyperledger.fabric.protos.peer.ProposalResponsePackage.Response;

/**
 * Fabric devnet stand-in: the accumulator chaincode, a channel's plans, their members, and each member's
 * accumulators with their history and events.
 */
public class AccumulatorChaincode implements Chaincode {

    @Override
    public Response invoke(Stub stub, String function, List<ByteString> args) throws Exception {
        switch (function) {
            case "AddPlan": {
                Plan plan = Plan.parseFrom(args.get(0));
                stub.putState("plan/" + plan.getId(), plan.toByteArray());
                return OK;
            }
            case "AddMember": {
                AddMember request = AddMember.parseFrom(args.get(0));
                // These null checks rely on the devnet Stub returning null for a missing key; the
                // Fabric Java shim's getState gives an empty byte array instead.
                if (stub.getState("plan/" + request.getPlanId()) == null) {
                    return Chaincode.error("plan " + request.getPlanId() + " not found");
                }
                stub.putState("member/" + request.getMemberId(), request.getPlanId().getBytes("UTF-8"));
                return OK;
            }
            case "GetPlan": {
                Plan plan = getPlan(stub, GetPlan.parseFrom(args.get(0)).getMemberId());
                return plan == null ? Chaincode.error("no plan for member " + GetPlan.parseFrom(args.get(0)).getMemberId())
                        : Chaincode.success(plan);
            }
            case "GetAccumulator":
                return Chaincode.success(getAccumulator(stub, GetAccumulator.parseFrom(args.get(0))));
            case "GetHistory": {
                byte[] history = stub.getState(key("history/", GetAccumulator.parseFrom(args.get(0))));
                return Chaincode.success(history == null ? History.getDefaultInstance() : History.parseFrom(history));
            }
            case "GetEvents": {
                byte[] events = stub.getState(key("events/", GetAccumulator.parseFrom(args.get(0))));
                return Chaincode.success(events == null ? Events.getDefaultInstance() : Events.parseFrom(events));
            }
            case "AddClaim":
                return addClaim(stub, AddClaim.parseFrom(args.get(0)));
            default:
                return Chaincode.error("unknown function " + function);
        }
    }

    private static String key(String prefix, GetAccumulator ref) {
        return prefix + ref.getMemberId() + "/" + ref.getAccumulatorId();
    }

    private static Plan getPlan(Stub stub, String memberId) throws Exception {
        byte[] planId = stub.getState("member/" + memberId);
        byte[] plan = planId == null ? null : stub.getState("plan/" + new String(planId, "UTF-8"));
        return plan == null ? null : Plan.parseFrom(plan);
    }

    private static Accumulator getAccumulator(Stub stub, GetAccumulator ref) throws Exception {
        byte[] accumulator = stub.getState(key("accumulator/", ref));
        return accumulator == null ? Accumulator.newBuilder().setAccumulatorId(ref.getAccumulatorId()).build()
                : Accumulator.parseFrom(accumulator);
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Response addClaim(Stub stub, AddClaim request) throws Exception {
        Claim claim = request.getClaim();
        Plan plan = getPlan(stub, claim.getMemberId());
        if (plan == null) {
            return Chaincode.error("no plan for member " + claim.getMemberId());
        }
        GetAccumulator ref = GetAccumulator.newBuilder()
                .setMemberId(claim.getMemberId()).setAccumulatorId(claim.getAccumulatorId()).build();
        Accumulator accumulator = getAccumulator(stub, ref);
        String state = request.getStateHash();
        // the caller's state is current when it is the accumulator's state hash or the hash of its bytes
        boolean collision = !state.isEmpty() && !state.equals(accumulator.getStateHash())
                && !state.equals(sha256(accumulator.toByteArray()));
        int value = accumulator.getValueCents() + claim.getAmountCents();
        stub.putState(key("accumulator/", ref), accumulator.toBuilder().setValueCents(value)
                .setPlanYear(claim.getPlanYear()).setStateHash(stub.getTxId()).build().toByteArray());

        byte[] history = stub.getState(key("history/", ref));
        stub.putState(key("history/", ref), (history == null ? History.newBuilder() : History.parseFrom(history).toBuilder())
                .addHistory(History.Item.newBuilder().setClaim(claim).setValue(value)).build().toByteArray());

        Integer limit = plan.getAccumulatorLimitsMap().get(claim.getAccumulatorId());
        boolean limitReached = limit != null && value >= limit;
        if (collision || limitReached) {
            byte[] events = stub.getState(key("events/", ref));
            Events.Builder builder = events == null ? Events.newBuilder() : Events.parseFrom(events).toBuilder();
            if (collision) {
                builder.addCollision(claim);
            }
            if (limitReached) {
                builder.addLimitReached(claim);
            }
            stub.putState(key("events/", ref), builder.build().toByteArray());
        }
        return Chaincode.success(AddClaimResponse.newBuilder().setWasCollision(collision).build());
    }
}
