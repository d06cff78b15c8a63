/*
 * Sends the claims that ClaimDataSource reads to the REST service. addClaims does this one claim
 * at a time on the caller's thread; addClaimsMulti spreads the claims over several RESTLoader
 * instances through a Balancer. For each claim the callback first gets onPrepare, then either
 * onSuccess with the state read before the post, or onError. A failed claim does not stop the run.
 */
package com.fenrinex.uhg.rest;

import com.google.common.collect.ImmutableList;
import com.fenrinex.uhg.rest.data.ClaimDataSource;
import com.fenrinex.uhg.utils.Balancer;

import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the claims of XLSX files to the REST server: each claim reads the accumulator, then adds the claim
 * with the state it read.
 */
public class RESTLoader {
    private static final Logger logger = LoggerFactory.getLogger(RESTLoader.class);

    /**
     * In addClaimsMulti every processor shares one callback, so implementations receive calls from
     * several threads at once.
     */
    public interface AddClaimsCallback {
        void onPrepare(RESTClient.Claim claim);

        void onSuccess(RESTClient.Claim claim, RESTClient.AccumulatorState oldState);

        void onError(RESTClient.Claim claim, Throwable t);
    }

    private final RESTClient client;

    public RESTLoader(String serverAddress) {
        client = new RESTClient(serverAddress);
    }

    private void addClaim(RESTClient.Claim claim, String sourceSystem, AddClaimsCallback callback) {
        callback.onPrepare(claim);
        try {
            RESTClient.AccumulatorState oldState = client.getAccumulator(claim.id);
            client.addClaim(claim, oldState, sourceSystem);
            callback.onSuccess(claim, oldState);
        } catch (Exception e) {
            logger.debug("Add claim {} failed", claim, e);
            callback.onError(claim, e);
        }
    }

    /**
     * Files are read in list order. An exception from ClaimDataSource propagates and skips the
     * remaining files.
     */
    public void addClaims(List<String> files, String sourceSystem, AddClaimsCallback callback) throws Exception {
        for (String file : files) {
            try (ClaimDataSource source = new ClaimDataSource(file)) {
                for (RESTClient.Claim claim; (claim = source.fetch()) != null; ) {
                    addClaim(claim, sourceSystem, callback);
                }
            }
        }
    }

    /**
     * Add claims on numThreads threads; claims of one member are never sent at the same time.
     */
    public static void addClaimsMulti(String serverAddress, List<String> files, String sourceSystem, int numThreads,
                                      AddClaimsCallback callback) throws Exception {
        Balancer.Config<RESTClient.Claim> config = new Balancer.Config<>();
        // The request limit scales with the thread count, e.g. 4 threads give 16.
        config.setAllowDuplicates(false)
                .setBatchSize(1)
                .setBatchTime(Duration.ZERO)
                .setGetTopic(claim -> claim.id.memberId)
                .setMaxRequests(numThreads * 4);
        Balancer<RESTClient.Claim> balancer = new Balancer<>(config);
        for (int j = 0; j < numThreads; ++j) {
            // Each processor gets its own RESTLoader, and so its own RESTClient, while all of them
            // share sourceSystem and the callback.
            RESTLoader loader = new RESTLoader(serverAddress);
            balancer.addProcessor(batch -> {
                batch.forEach(claim -> loader.addClaim(claim, sourceSystem, callback));
                return ImmutableList.of();
            });
        }
        for (String file : files) {
            try (ClaimDataSource source = new ClaimDataSource(file)) {
                for (RESTClient.Claim claim; (claim = source.fetch()) != null; ) {
                    balancer.supply(claim);
                }
            }
        }
        balancer.drainTo(0);
        balancer.shutdown();
    }
}
