package com.fenrinex.devnet;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.util.List;

import org.hyperledger.fabric.protos.peer.ProposalResponsePackage.Response;

/**
 * Fabric devnet stand-in: a chaincode run in the stand-in's peer. It reads and writes its channel's state
 * through the {@link Stub}; what it writes is applied when the transaction is committed.
 */
public interface Chaincode {

    Response OK = Response.newBuilder().setStatus(200).build();

    Response invoke(Stub stub, String function, List<ByteString> args) throws Exception;

    static Response success(MessageLite payload) {
        return Response.newBuilder().setStatus(200).setPayload(payload.toByteString()).build();
    }

    static Response error(String message) {
        return Response.newBuilder().setStatus(500).setMessage(message).build();
    }
}
