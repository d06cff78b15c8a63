/*
 * Holds one channel's blocks and versioned world state in memory; unlike Fabric, where an orderer
 * batches transactions, each envelope becomes its own block.
 */
package com.fenrinex.devnet;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.hyperledger.fabric.protos.common.Common.Block;
import org.hyperledger.fabric.protos.common.Common.BlockData;
import org.hyperledger.fabric.protos.common.Common.BlockHeader;
import org.hyperledger.fabric.protos.common.Common.BlockMetadata;
import org.hyperledger.fabric.protos.common.Common.BlockMetadataIndex;
import org.hyperledger.fabric.protos.common.Common.Envelope;
import org.hyperledger.fabric.protos.peer.TransactionPackage.TxValidationCode;

/**
 * Fabric devnet stand-in: one channel's chain of blocks and its world state.
 */
class Ledger {

    static class Versioned {
        final long version;
        final byte[] value;

        Versioned(long version, byte[] value) {
            this.version = version;
            this.value = value;
        }
    }

    final String name;
    final ConcurrentSkipListMap<String, Versioned> state = new ConcurrentSkipListMap<>();
    private final List<Block> blocks = new ArrayList<>();

    Ledger(String name, Envelope configEnvelope) {
        this.name = name;
        synchronized (this) {
            append(configEnvelope, TxValidationCode.VALID);
        }
    }

    synchronized long height() {
        return blocks.size();
    }

    /**
     * Wait up to timeout milliseconds for block number n.
     */
    synchronized Block waitForBlock(long n, long timeout) throws InterruptedException {
        if (n >= blocks.size()) {
            wait(timeout);
        }
        return n < blocks.size() ? blocks.get((int) n) : null;
    }

    /**
     * Commit a transaction: apply its writes when what it read is unchanged, and append it as the next block.
     */
    synchronized TxValidationCode commit(Envelope envelope, Stub endorsed) {
        // Only reads are checked here; Fabric also checks signatures and the endorsement policy
        // before marking a transaction VALID.
        TxValidationCode code = TxValidationCode.VALID;
        if (endorsed != null) {
            for (Map.Entry<String, Long> read : endorsed.reads.entrySet()) {
                Versioned current = state.get(read.getKey());
                if ((current == null ? 0 : current.version) != read.getValue()) {
                    code = TxValidationCode.MVCC_READ_CONFLICT;
                }
            }
            if (code == TxValidationCode.VALID) {
                endorsed.writes.forEach((key, value) -> state.put(key, new Versioned(blocks.size(), value)));
            }
        }
        append(envelope, code);
        return code;
    }

    private void append(Envelope envelope, TxValidationCode code) {
        BlockMetadata.Builder metadata = BlockMetadata.newBuilder();
        for (int j = 0; j < BlockMetadataIndex.values().length - 1; j++) {
            metadata.addMetadata(j == BlockMetadataIndex.TRANSACTIONS_FILTER_VALUE
                    ? ByteString.copyFrom(new byte[]{(byte) code.getNumber()}) : ByteString.EMPTY);
        }
        blocks.add(Block.newBuilder()
                .setHeader(BlockHeader.newBuilder().setNumber(blocks.size()))
                .setData(BlockData.newBuilder().addData(envelope.toByteString()))
                .setMetadata(metadata)
                .build());
        notifyAll();
    }
}
