package com.fenrinex.devnet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fabric devnet stand-in: a chaincode's view of its channel's committed state during one proposal.
 * Reads are recorded with the version they saw; writes are kept until the transaction is committed.
 */
public class Stub {
    final String txId;
    private final String namespace;
    private final Ledger ledger;
    final Map<String, Long> reads = new HashMap<>();
    final Map<String, byte[]> writes = new LinkedHashMap<>();

    Stub(String txId, String namespace, Ledger ledger) {
        this.txId = txId;
        this.namespace = namespace + "\0";
        this.ledger = ledger;
    }

    public String getTxId() {
        return txId;
    }

    public byte[] getState(String key) {
        String k = namespace + key;
        if (writes.containsKey(k)) {
            return writes.get(k);
        }
        Ledger.Versioned v = ledger.state.get(k);
        reads.put(k, v == null ? 0 : v.version);
        return v == null ? null : v.value;
    }

    public void putState(String key, byte[] value) {
        writes.put(namespace + key, value);
    }

    public List<byte[]> getStateByPrefix(String prefix) {
        List<byte[]> values = new ArrayList<>();
        String from = namespace + prefix;
        ledger.state.subMap(from, from + Character.MAX_VALUE).values().forEach(v -> values.add(v.value));
        return values;
    }
}
