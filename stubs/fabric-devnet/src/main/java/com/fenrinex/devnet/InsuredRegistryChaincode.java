package com.fenrinex.devnet;

import com.fenrinex.uhg.fabric.proto.InsuredRegistry.ChannelId;
import com.fenrinex.uhg.fabric.proto.InsuredRegistry.GetChannel;
import com.fenrinex.uhg.fabric.proto.InsuredRegistry.Member;
import com.fenrinex.uhg.fabric.proto.InsuredRegistry.MemberList;
import com.google.protobuf.ByteString;

import java.util.List;

import org.hyperledger.fabric.protos.peer.ProposalResponsePackage.Response;

/**
 * Fabric devnet stand-in: the insuredregistry chaincode, the members and their channel for each plan year.
 */
public class InsuredRegistryChaincode implements Chaincode {

    @Override
    public Response invoke(Stub stub, String function, List<ByteString> args) throws Exception {
        switch (function) {
            case "AddMembers":
                for (Member member : MemberList.parseFrom(args.get(0)).getMembersList()) {
                    stub.putState("member/" + member.getId(), member.toByteArray());
                }
                return OK;
            case "GetAllMembers": {
                MemberList.Builder members = MemberList.newBuilder();
                for (byte[] member : stub.getStateByPrefix("member/")) {
                    members.addMembers(Member.parseFrom(member));
                }
                return Chaincode.success(members.build());
            }
            case "GetChannel": {
                GetChannel request = GetChannel.parseFrom(args.get(0));
                // A missing key is null only in the devnet Stub; the Fabric Java shim returns an
                // empty array.
                byte[] member = stub.getState("member/" + request.getMemberId());
                if (member == null) {
                    return Chaincode.error("member " + request.getMemberId() + " not found");
                }
                String channel = Member.parseFrom(member).getChannelIdsMap().get(request.getPlanYear());
                if (channel == null || channel.isEmpty()) {
                    return Chaincode.error("member " + request.getMemberId() + " has no channel for " + request.getPlanYear());
                }
                return Chaincode.success(ChannelId.newBuilder().setId(channel).build());
            }
            default:
                return Chaincode.error("unknown function " + function);
        }
    }
}
