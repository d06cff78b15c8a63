/*
 * Loads members, plans, plan memberships and claims from files into a Hyperledger Fabric ledger
 * through a blockchain connector. Each public method pulls records from a file supplier until it
 * returns null, builds a protobuf request per record, sends it and reports progress as a count
 * plus the average milliseconds per completed record. Members, plans and plan members are sent one
 * at a time, waiting for each transaction. A claim needs three chained calls: channel lookup,
 * accumulator read, then the add, which carries a SHA-256 hash of the accumulator read. addClaims
 * runs these concurrently with at most one pending claim per member, while addClaimsX feeds them
 * to a Balancer served by 16 connections.
 */
package com.fenrinex.uhg.loader;

import com.google.common.collect.ImmutableList;
import com.fenrinex.uhg.fabric.UHGBlockchainConnector;
import com.fenrinex.uhg.fabric.UHGBlockchainConnectorFactory;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator;
import com.fenrinex.uhg.fabric.proto.InsuredRegistry;
import com.fenrinex.uhg.file.ClaimSupplier;
import com.fenrinex.uhg.file.MemberSupplier;
import com.fenrinex.uhg.file.PlanMemberSupplier;
import com.fenrinex.uhg.file.PlanSupplier;
import com.fenrinex.uhg.utils.Balancer;
import com.fenrinex.uhg.utils.stat.Measure;
import com.fenrinex.uhg.utils.stat.StatisticsCollector;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Hex;
import org.hyperledger.fabric.sdk.BlockEvent;
import org.hyperledger.fabric.sdk.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purpose: Loads data from files to the hyperledger fabric
 */
public class UHGLoader {
    private static final Logger logger = LoggerFactory.getLogger(UHGLoader.class);

    /**
     * Blocks until every future has finished; allOf completes only after all of them do, and if
     * any failed, get() throws an ExecutionException wrapping that failure.
     */
    private static void waitAll(Collection<CompletableFuture> futures) throws ExecutionException, InterruptedException {
        CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0])).get();
    }


    /**
     * Sends each member as a one-element MemberList and blocks on its transaction before reading
     * the next record, so requests never overlap.
     */
    public static void addMembers(UHGBlockchainConnector blockchain, String fileName, ProgressCallback progress) throws Exception {
        MemberSupplier memberSupplier = new MemberSupplier(fileName);

        // Record total from the supplier, reported beside the running count so a callback can show
        // e.g. 40 of 200.
        long progressTotal = memberSupplier.getProgressTotal();
        AtomicInteger completed = new AtomicInteger(0);

        long start = System.nanoTime();
        // With a null connector the file is still read to the end but nothing is sent, so no
        // progress is reported.
        for (InsuredRegistry.Member member; ((member = memberSupplier.get()) != null); ) {
            if (blockchain == null) continue;
            InsuredRegistry.MemberList memberList = InsuredRegistry.MemberList.newBuilder().addMembers(member).build();
            String memberId = member.getId();
            logger.trace("Add member {}", memberList);
            CompletableFuture<BlockEvent.TransactionEvent> addMembersToRegistry = blockchain.addMembersToRegistry(memberList);
            // On success the average is total elapsed nanoseconds divided by completed count, then
            // by 1,000,000 to give milliseconds; 3 members done after 1.5 s gives 1,500,000,000 /
            // 3 / 1,000,000 = 500 ms.
            addMembersToRegistry.whenComplete((transactionEvent, throwable) -> {
                if (throwable!=null) {
                    logger.error("Add member {} failed: {}", memberId, throwable);
                } else {
                    if (progress != null) {
                        long end = System.nanoTime();
                        int count = completed.incrementAndGet();
                        progress.onProgress("addMembers", count, progressTotal, (end - start) / count / 1000_000);
                    }
                }
            });
            // Waits for this member before the next; a failed transaction is logged by the handler
            // above and then rethrown here as an ExecutionException, which ends the whole load.
            addMembersToRegistry.get();
        }
    }


    /**
     * Sends each plan to the channel named inside the plan itself, one at a time; unlike
     * addMembers, a failed plan is logged and skipped and the loop goes on.
     */
    public static void addPlans(UHGBlockchainConnector blockchain, String fileName, ProgressCallback progress) throws Exception {
        PlanSupplier planSupplier = new PlanSupplier(fileName);

        long progressTotal = planSupplier.getProgressTotal();
        AtomicInteger completed = new AtomicInteger(0);

        long start = System.nanoTime();
        for (ClaimAccumulator.Plan plan; (plan = planSupplier.get()) != null; ) {
            if (blockchain == null) continue;
            logger.trace("Add plan {} to channel {}", plan, plan.getChannelId());
            CompletableFuture<BlockEvent.TransactionEvent> addPlanFuture = blockchain.addPlan(plan, plan.getChannelId());
            try {
                // Blocks so plans are committed in file order and the progress count only includes
                // plans that succeeded.
                addPlanFuture.get();
                logger.info("Add plan {} succeeded", plan.getId());
                if (progress != null) {
                    long end = System.nanoTime();
                    int count = completed.incrementAndGet();
                    progress.onProgress("addPlan", count, progressTotal, (end - start) / count / 1000_000);
                }
            } catch (Exception e) {
                logger.error("Add plan {} failed", plan.getId(), e);
            }
        }
    }

    /**
     * Links existing members to plans, one transaction at a time, on the channel given by each
     * file record; failures are logged and the next record is processed.
     */
    public static void addPlanMembers(UHGBlockchainConnector blockchain, String fileName, ProgressCallback progress) throws Exception {
        PlanMemberSupplier planMemberSupplier = new PlanMemberSupplier(fileName);

        long progressTotal = planMemberSupplier.getProgressTotal();
        AtomicInteger completed = new AtomicInteger(0);

        long start = System.nanoTime();
        for (PlanMemberSupplier.PlanMember member; (member = planMemberSupplier.get()) != null; ) {
            if (blockchain == null) continue;
            ClaimAccumulator.AddMember addMember = ClaimAccumulator.AddMember.newBuilder()
                    .setMemberId(member.memberId)
                    .setPlanId(member.planId)
                    .build();

            // The channel comes from the file record, not from a ledger lookup as claims do.
            String channelId = member.channelId;
            logger.trace("addMember to Plan member={}, channel={}", addMember, channelId);
            CompletableFuture<BlockEvent.TransactionEvent> addMemberToPlan = blockchain.addMemberToPlan(addMember, channelId);
            try {
                addMemberToPlan.get();
                logger.info("addMember {} to Plan {} succeeded", addMember.getMemberId(), addMember.getPlanId());
                if (progress != null) {
                    long end = System.nanoTime();
                    int count = completed.incrementAndGet();
                    progress.onProgress("addPlanMembers", count, progressTotal, (end - start) / count / 1000_000);
                }
            } catch (Exception e) {
                logger.error("addMember {} to Plan {} failed", addMember.getMemberId(), addMember.getPlanId(), e);
            }
        }
    }

    /**
     * Hashes the protobuf serialization of the accumulator with SHA-256, giving 32 bytes that
     * callers encode as 64 lowercase hex characters for the claim's stateHash.
     */
    private static byte[] calculateStateHash(ClaimAccumulator.Accumulator accumulator) {
        try {
            byte[] bytes = accumulator.toByteArray();
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            hash.update(bytes);
            return hash.digest();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required JDK algorithm, so this is turned into an unchecked exception
            // instead of being declared.
            throw new RuntimeException("Unable to obtain SHA-256 message digest", e);
        }
    }

    /**
     * Submits claims without waiting for each one, but holds back a claim while another claim for
     * the same member is still pending, so every claim for a member sees the accumulator left by
     * the one before it.
     */
    public static void addClaims(UHGBlockchainConnector blockchain, String fileName, ProgressCallback progress) throws Exception {
        ClaimSupplier claimSupplier = new ClaimSupplier(fileName);

        long progressTotal = claimSupplier.getProgressTotal();
        // Pending add-claim futures, used both to wait for any one of them to finish and for the
        // final waitAll; concurrent sets because completion handlers remove entries from other
        // threads.
        Set<CompletableFuture> futures = ConcurrentHashMap.newKeySet();
        // Member ids with a claim in flight; an id is added before its claim is sent and removed
        // in that claim's completion handler.
        Set<String> processing = ConcurrentHashMap.newKeySet();
        AtomicInteger completed = new AtomicInteger(0);

        long start = System.nanoTime();
        // Empty array only used to give toArray its element type.
        CompletableFuture<?>[] t = new CompletableFuture<?>[0];
        for (ClaimAccumulator.Claim claim; ((claim = claimSupplier.get()) != null); ) {
            String memberId = claim.getMemberId();
            String requestIdString = String.format("[REQ:%s]", memberId);
            if (blockchain == null) continue;
            // add returns false while the member already has a pending claim, so the loop waits
            // for some pending claim to finish and then tries again; e.g. claims for members A, A,
            // B send the first A, then block the second A until a future completes.
            while (!processing.add(memberId)) {
                CompletableFuture<?>[] completableFutures = futures.toArray(t);
                // the member's claim may have completed meanwhile; a failed claim is logged by its own handler
                if (completableFutures.length > 0) {
                    // exceptionally maps a failure to null so that get() does not throw when the
                    // finished claim had failed.
                    CompletableFuture.anyOf(completableFutures).exceptionally(throwable -> null).get();
                }
            }

            ClaimAccumulator.AddClaim.Builder addClaim = ClaimAccumulator.AddClaim.newBuilder().setClaim(claim);
            ClaimAccumulator.GetAccumulator getAccumulator = ClaimAccumulator.GetAccumulator.newBuilder()
                    .setAccumulatorId(claim.getAccumulatorId())
                    .setMemberId(claim.getMemberId())
                    .build();
            InsuredRegistry.GetChannel getChannel = InsuredRegistry.GetChannel.newBuilder()
                    .setMemberId(claim.getMemberId())
                    .setPlanYear(claim.getPlanYear())
                    .build();
            logger.trace("{}: getChannelId {}", requestIdString, getChannel);
            // Asynchronous chain: look up the member's channel for the claim's plan year, read the
            // member's accumulator on that channel, optionally attach its state hash, then add the
            // claim on the same channel.
            CompletableFuture<ClaimAccumulator.AddClaimResponse> addClaimFuture = blockchain.getChannelId(getChannel)
                    .thenApply(channelId -> channelId.getId())
                    .thenCompose(channel -> {
                        logger.trace("{}: use channel {}", requestIdString, channel);
                        return blockchain.getAccumulator(getAccumulator, channel)
                                .thenAccept(accumulator -> {
                                    logger.trace("{}: Accumulator: {}", requestIdString, accumulator);
                                    // An accumulator whose value and plan year are both zero is
                                    // treated as not yet existing, so no stateHash is set; e.g.
                                    // valueCents 0 and planYear 2 counts as existing and gets
                                    // hashed.
                                    boolean isDefined = accumulator.getValueCents() != 0 || accumulator.getPlanYear() != 0;
                                    if (isDefined) {
                                        byte[] stateHash = calculateStateHash(accumulator);
                                        String stateHashString = new String(Hex.encodeHex(stateHash, true));
                                        addClaim.setStateHash(stateHashString);
                                    }
                                })
                                .thenCompose(x -> {
                                    logger.trace("{}: Add claim {} to channel {}", requestIdString, addClaim, channel);
                                    return blockchain.addClaim(addClaim.build(), channel);
                                });
                    });
            try {
                // Runs once the chain ends either way: logs the outcome, frees the member id so
                // the next claim for that member may start, drops the future and counts it toward
                // progress even when it failed.
                addClaimFuture.whenComplete((response, throwable) -> {
                    if (throwable != null) {
                        logger.error("{}: Failed to add claim {}", requestIdString, addClaim, throwable);
                    } else {
                        logger.info("{}: Successfully add claim {}", requestIdString, addClaim);
                    }
                    processing.remove(memberId);
                    futures.remove(addClaimFuture);
                    if (progress != null) {
                        long end = System.nanoTime();
                        int count = completed.incrementAndGet();
                        progress.onProgress("addClaim", count, progressTotal, (end - start) / count / 1000_000);
                    }
                });
                futures.add(addClaimFuture);
            } catch (Exception e) {
                logger.error("{}: Failed to add claim {}", requestIdString, addClaim, e);
            }
        }

        // Waits for the claims still in flight after the file is exhausted; a failed claim makes
        // this throw.
        waitAll(futures);
    }

    /**
     * Balanced claim loader: claims go to a Balancer keyed by member id, and batches are executed
     * by processors each bound to its own blockchain connection; stage timings go into a
     * StatisticsCollector.
     */
    private static class AddClaims {
        // Max number of connections simultaneously
        private static final int NUM_THREADS = 16;

        /**
         * Record total from the claim file, set in run before supplying so the monitor can print
         * it.
         */
        private long progressTotal;
        /**
         * Set only after all connections opened, so a failed start lets a later call try again.
         */
        private boolean initialized = false;

        private final AtomicInteger complete = new AtomicInteger(0);
        private final Balancer<ClaimAccumulator.Claim> balancer;
        private final ProgressCallback progressCallback;
        private final UHGBlockchainConnectorFactory factory;
        private final User user;

        /**
         * Timed stages: total covers one claim end to end, the others each network call and the
         * hashing.
         */
        private enum Metric {
            total,
            getChannelId,
            getAccumulator,
            calculateStateHash,
            addClaim
        }

        private final StatisticsCollector<Metric> stat = new StatisticsCollector<>(Metric.class);

        AddClaims(UHGBlockchainConnectorFactory factory, User user, ProgressCallback progressCallback) throws Exception {
            this.progressCallback = progressCallback;
            this.factory = factory;
            this.user = user;

            // Duplicates disallowed, batches of one claim, a 2 second batch time and at most 256
            // requests are passed to the Balancer; its behaviour for these settings lives in
            // Balancer.
            Balancer.Config<ClaimAccumulator.Claim> config = new Balancer.Config<>();
            config.setAllowDuplicates(false);
            config.setBatchSize(1);
            config.setBatchTime(Duration.of(2, ChronoUnit.SECONDS));
            // Claims are grouped by member id
            config.setGetTopic(claim -> claim.getMemberId());
            // Max simultaneous requests
            config.setMaxRequests(256);

            balancer = new Balancer<>(config);
        }

        /**
         * Initialize processing
         */
        private void addProcessors() throws ExecutionException, InterruptedException {
            // Opens NUM_THREADS connections in parallel on a cached pool; each registers one
            // processor that runs the same three-call chain as addClaims for every claim in its
            // batch.
            if (initialized) return;
            ExecutorService executor = Executors.newCachedThreadPool();
            List<CompletableFuture> futures = new ArrayList<>();
            CompletableFuture[] t = new CompletableFuture[0];
            for (int j = 0; j < NUM_THREADS; ++j) {
                final int connectionIndex = j;
                final CompletableFuture<Void> openConnection = CompletableFuture.runAsync(() -> {
                    System.out.printf("Open connection: %s\n", connectionIndex);
                    UHGBlockchainConnector blockchain;
                    try {
                        // A null user selects the admin connector, otherwise a connector for the
                        // given user is created.
                        if (user == null) {
                            blockchain = factory.getAdminBlockchainConnector();
                        } else {
                            blockchain = factory.getBlockchainConnector(user);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException("Unable to create connection", e);
                    }
                    // Each processor captures its own connection, so batches handled by different
                    // processors use separate connectors.
                    balancer.addProcessor(batch -> {
                        List<CompletableFuture> futureList = new ArrayList<>();
                        for (ClaimAccumulator.Claim claim : batch) {
                            final Measure totalMeasure = stat.begin(Metric.total);
                            String memberId = claim.getMemberId();
                            String requestIdString = String.format("[REQ:%s]", memberId);
                            ClaimAccumulator.AddClaim.Builder addClaim = ClaimAccumulator.AddClaim.newBuilder().setClaim(claim);
                            ClaimAccumulator.GetAccumulator getAccumulator = ClaimAccumulator.GetAccumulator.newBuilder()
                                    .setAccumulatorId(claim.getAccumulatorId())
                                    .setMemberId(claim.getMemberId())
                                    .build();
                            InsuredRegistry.GetChannel getChannel = InsuredRegistry.GetChannel.newBuilder()
                                    .setMemberId(claim.getMemberId())
                                    .setPlanYear(claim.getPlanYear())
                                    .build();
                            logger.trace("{}: getChannelId {}", requestIdString, getChannel);
                            final Measure getChannelMeasure = stat.begin(Metric.getChannelId);
                            CompletableFuture<ClaimAccumulator.AddClaimResponse> addClaimFuture = blockchain.getChannelId(getChannel)
                                    .thenApply(channelId -> channelId.getId())
                                    .thenCompose(channel -> {
                                        // Stage measures are ended inside the callbacks so they
                                        // time the asynchronous call and not just its submission.
                                        getChannelMeasure.end();
                                        logger.trace("{}: use channel {}", requestIdString, channel);
                                        final Measure getAccMeasure = stat.begin(Metric.getAccumulator);
                                        return blockchain.getAccumulator(getAccumulator, channel)
                                                .thenAccept(accumulator -> {
                                                    getAccMeasure.end();
                                                    logger.trace("{}: Accumulator: {}", requestIdString, accumulator);
                                                    boolean isDefined = accumulator.getValueCents() != 0 || accumulator.getPlanYear() != 0;
                                                    if (isDefined) {
                                                        final Measure hashMeasure = stat.begin(Metric.calculateStateHash);
                                                        byte[] stateHash = calculateStateHash(accumulator);
                                                        hashMeasure.end();
                                                        String stateHashString = new String(Hex.encodeHex(stateHash, true));
                                                        addClaim.setStateHash(stateHashString);
                                                    }
                                                })
                                                .thenCompose(x -> {
                                                    logger.trace("{}: Add claim {} to channel {}", requestIdString, addClaim, channel);
                                                    final Measure addClaimMeasure = stat.begin(Metric.addClaim);
                                                    return blockchain.addClaim(addClaim.build(), channel).thenApply(addClaimResponse -> {
                                                        addClaimMeasure.end();
                                                        // The total measure ends only here, so it covers a
                                                        // claim that reached a successful add.
                                                        totalMeasure.end();
                                                        return addClaimResponse;
                                                    });
                                                });
                                    });
                            addClaimFuture.whenComplete((response, throwable) -> {
                                if (throwable != null) {
                                    logger.error("{}: Failed to add claim {}", requestIdString, addClaim, throwable);
                                } else {
                                    logger.info("{}: Successfully add claim {}", requestIdString, addClaim);
                                }
                            });
                            futureList.add(addClaimFuture);
                        }
                        try {
                            // The processor returns only after every claim in the batch has
                            // finished; failures were logged per claim, so the exception here is
                            // just printed.
                            waitAll(futureList);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        // No result items are passed back to the Balancer.
                        return ImmutableList.of();
                    });
                    System.out.printf("Connection %s created\n", connectionIndex);
                }, executor);
                futures.add(openConnection);
            }
            try {
                // Waits for all connections; if any could not be created, get() throws,
                // initialized stays false and the pool is shut down in finally.
                CompletableFuture.allOf(futures.toArray(t)).get();
                initialized = true;
            } finally {
                executor.shutdown();
            }
        }

        /**
         * Starts the processors, prints and reports progress once a second from the Balancer's
         * state, feeds every claim from the file, then waits until nothing is pending before
         * shutting down.
         */
        private void supplyClaims(ClaimSupplier claimSupplier) throws InterruptedException, ExecutionException {
            addProcessors();
            long begin = System.nanoTime();
            balancer.getStateMonitor().subscribe(
                    state -> {
                        long now = System.nanoTime();
                        long delta = now - begin;
                        // Average milliseconds per request since supplying began; 120 requests
                        // after 6 s give 6,000,000,000 / 120 / 1,000,000 = 50 ms.
                        long avg = delta / state.requestsTotal / 1000_000;
                        System.out.printf("Complete %s/%s. Average %s. %s\n", state.requestsTotal, progressTotal, avg, stat.toString());
                        progressCallback.onProgress("addClaim", state.requestsTotal, progressTotal, avg);
                        System.out.flush();
                    },
                    Duration.ofSeconds(1)
            );
            // supply is called for every claim in file order; grouping by member id and back
            // pressure are left to the Balancer.
            for (ClaimAccumulator.Claim claim; ((claim = claimSupplier.get()) != null); ) {
                balancer.supply(claim);
            }
            // Wait for all claims complete
            balancer.drainTo(0);
            // Stop the balancer
            balancer.shutdown();
            // Unsubscribed last so the monitor can report the final state up to shutdown.
            balancer.getStateMonitor().unsubscribe();
        }


        /**
         * Reads the record total first so progress reports have their denominator from the first
         * tick.
         */
        public void run(String fileName) throws Exception {
            ClaimSupplier claimSupplier = new ClaimSupplier(fileName);
            progressTotal = claimSupplier.getProgressTotal();
            supplyClaims(claimSupplier);
        }
    }

    /**
     * Entry point for the balanced claim load; unlike addClaims it takes a connector factory and
     * user, since it opens its own connections.
     */
    public static void addClaimsX(UHGBlockchainConnectorFactory factory, User user, String fileName,
                                  ProgressCallback progress) throws Exception {
        AddClaims addClaims = new AddClaims(factory, user, progress);
        addClaims.run(fileName);
    }
}
