/*
 * Drives a load test against a claims REST service, using a YAML script to describe one optional
 * batch loader and any number of named online clients. The constructor parses the script and
 * builds one unstarted thread per online client. run() starts those threads and releases them
 * together through a shared barrier. In batch mode, each claim the batch loader is about to send
 * is published through the synchronized batchClaim field, and each online client answers every new
 * claim it sees with a claim of its own, which may share the batch claim's id. In duration mode
 * the online clients loop freely until time runs out. Publishing the endClaim sentinel stops every
 * client, and their counters are then printed as a table.
 */
package com.fenrinex.uhg.rest.testcase;

import com.esotericsoftware.yamlbeans.YamlReader;
import com.fenrinex.uhg.rest.RESTClient;
import com.fenrinex.uhg.rest.RESTLoader;
import com.fenrinex.uhg.rest.data.ClaimDataSource;

import de.vandermeer.asciitable.AsciiTable;

import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class SimulateWorkload {

    /**
     * Settings for one client read from the script, plus the thread that runs it and the Result it
     * leaves behind once that thread has finished.
     */
    private static class Client {
        public String serverAddress;
        public String sourceFile;
        public String sourceSystem;
        /**
         * Compared against random.nextInt(100), so 30 makes about 30% of requests reuse the batch
         * claim's id; 0 turns collisions off.
         */
        public int collisionPercent;
        /**
         * Exclusive upper bound, in milliseconds, of the random pause after each online request; 0
         * or less means no pause.
         */
        public int sleepTime;
        /**
         * Read only for the batch client; 1 or less selects the single-threaded loader.
         */
        public int numThreads;
        public Thread thread;
        public Result result;
        public String name;
    }

    private static final Logger logger = LoggerFactory.getLogger(SimulateWorkload.class);

    /**
     * Parties are every online client plus one more: the batch thread in batch mode, or the thread
     * calling run() in duration mode.
     */
    private final CyclicBarrier cyclicBarrier;
    /**
     * A TreeMap keeps clients sorted by name, so threads start and table rows print in name order.
     */
    private final Map<String, Client> onlineClients;
    /**
     * Sentinel that getBatchClaim hands out to tell online clients to stop; it is recognised by
     * identity, not by equals.
     */
    private final RESTClient.Claim endClaim;
    private Client batchClient;
    /**
     * Holds the most recent claim published by the batch loader; online clients wait on this
     * object's monitor for it to change.
     */
    private volatile RESTClient.Claim batchClaim;
    private Duration duration;

    /**
     * Parses the script whose top-level keys are "duration", "batch", or a client name mapped to
     * settings with class "online"; any other key, a repeated client, or a second duration or
     * batch throws RuntimeException.
     */
    public SimulateWorkload(String scriptName) throws IOException, InvalidFormatException {
        endClaim = RESTClient.Claim.emptyClaim();
        onlineClients = new TreeMap<>();
        batchClient = null;
        duration = null;

        YamlReader reader = new YamlReader(new FileReader(scriptName));
        // YamlBeans reads untyped scalars into this Map as Strings, which is why numThreads is
        // cast straight to String.
        Map<String,Object> maps = (Map<String,Object>)reader.read(Map.class);

        for(Map.Entry<String,Object> entry : maps.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if("duration".equals(key)) {
                if(duration != null) {
                    throw new RuntimeException("Only a single duration statement should be defined");
                }
                // Expects ISO-8601 text, e.g. "PT30S" for thirty seconds.
                duration = Duration.parse((String) value);
            } else if("batch".equals(key)) {
                Map<String,Object> conf = (Map<String, Object>) value;
                if(batchClient != null) {
                    throw new RuntimeException("Only a single batch client should be defined");
                }
                batchClient = new Client();
                batchClient.name = key;
                batchClient.sourceSystem = (String) conf.getOrDefault("sourceSystem", batchClient.sourceSystem);
                batchClient.serverAddress = (String) conf.getOrDefault("serverAddress", batchClient.serverAddress);
                batchClient.sourceFile = (String) conf.getOrDefault("sourceFile", batchClient.sourceFile);
                batchClient.numThreads = Integer.valueOf((String) conf.getOrDefault("numThreads", "1"));
            } else if((value instanceof Map) && "online".equals(((Map)value).get("class"))) {
                Map<String,Object> conf = (Map<String, Object>) value;
                if(onlineClients.containsKey(key)) {
                    throw new RuntimeException("Duplicate client: " + key);
                }
                Client cli = new Client();
                cli.name = key;
                cli.sourceSystem = (String) conf.getOrDefault("sourceSystem", cli.sourceSystem);
                cli.serverAddress = (String) conf.getOrDefault("serverAddress", cli.serverAddress);
                cli.sourceFile = (String) conf.getOrDefault("sourceFile", cli.sourceFile);
                // String.valueOf accepts either the YAML String or the int default, so a missing
                // key leaves 0.
                cli.collisionPercent = Integer.valueOf(String.valueOf(conf.getOrDefault("collisionPercent", cli.collisionPercent)));
                cli.sleepTime = Integer.valueOf(String.valueOf(conf.getOrDefault("sleepTime", cli.sleepTime)));
                onlineClients.put(key, cli);
            } else {
                throw new RuntimeException("Unknown entry: " + key);
            }
        }

        int numClients = onlineClients.size();
        this.cyclicBarrier = new CyclicBarrier(numClients + 1); // A waiting point for numClients + 1 thread, needed to start all threads simultaneously.

        for(Map.Entry<String, Client> entry : onlineClients.entrySet()) {
            String name = entry.getKey();
            Client client = entry.getValue();
            // Threads are only built here; run() starts them, and each stores its Result on its
            // Client when it finishes.
            client.thread = new Thread(()-> {
                client.result = runOnlineClient(client);
            });
            client.thread.setName(name);
        }

        // Checked after parsing so that exactly one of the two modes decides when the run ends.
        if(batchClient != null && duration != null) {
            throw new RuntimeException("Only one 'duration' or 'batch' should be specified");
        }
        if(batchClient == null && duration == null) {
            throw new RuntimeException("'duration' or 'batch' should be specified");
        }
    }

    /**
     * Counters for one client; nanoTime adds up request time for successful claims only.
     */
    public static class Result {
        long totalClaims = 0;
        long successClaims = 0;
        long failedClaims = 0;
        long nanoTime = 0;
    }

    /**
     * Get last batch claim
     * @param lastSeen last seen batch claim
     * @return last claim from batch
     * @throws InterruptedException if interrupted while waiting for a new batch claim
     */
    private RESTClient.Claim getBatchClaim(RESTClient.Claim lastSeen) throws InterruptedException {
        // Without a batch client this returns the current value at once, which stays null until
        // endClaim is published, so duration-mode clients never block here.
        synchronized (this) {
            if(batchClient != null) {
                // Compared by identity and rechecked in a loop, so a spurious wakeup or a
                // republished identical reference keeps waiting.
                while (this.batchClaim == lastSeen) {
                    wait();
                }
            }
            return this.batchClaim;
        }
    }

    /**
     * Set last batch claim for distribution to online clients
     * @param claim last seen batch claim
     */
    private void setBatchClaim(RESTClient.Claim claim) {
        synchronized (this) {
            batchClaim = claim;
            // notifyAll is needed because every online client may be waiting on this monitor for
            // the same change.
            notifyAll();
        }
    }

    /**
     * Run single online client
     * @param client client configuration
     * @return clients execution result
     */
    private Result runOnlineClient(Client client) {
        Random random = new Random();
        Marker marker = MarkerFactory.getMarker("online");
        Result result = new Result();
        try {
            ArrayList<RESTClient.Claim> claims = new ArrayList<>();
            Map<RESTClient.ID,RESTClient.Claim> mapClaims = new HashMap<>();

            // mapClaims keeps the last claim loaded for each id; it is used to find a claim
            // matching the batch claim's id.
            try(ClaimDataSource source = new ClaimDataSource(client.sourceFile)) {
                RESTClient.Claim claim;
                while((claim = source.fetch()) != null) {
                    claims.add(claim);
                    mapClaims.put(claim.id, claim);
                }
            } catch (Exception e) {
                // still meet the others at the start, else they wait forever
                e.printStackTrace();
                cyclicBarrier.await();
                return result;
            }

            // Shadows the field and records the last batch claim this client handled, so the next
            // getBatchClaim call waits for a newer one.
            RESTClient.Claim batchClaim = null;
            RESTClient restClient = new RESTClient(client.serverAddress);
            cyclicBarrier.await();
            while(true) {
                batchClaim = getBatchClaim(batchClaim);
                if(batchClaim == endClaim) {
                    break;
                }

                // With collisionPercent 25, a draw of 0 to 24 sends this client's own claim with
                // the same id as the batch claim, if it has one.
                boolean generateCollision = (client.collisionPercent != 0) && ((random.nextInt(100) < client.collisionPercent));
                RESTClient.Claim useClaim;
                synchronized (this) {
                    useClaim = null;
                    if (generateCollision && batchClaim != null) {
                        useClaim = mapClaims.get(batchClaim.id);
                    }
                    // Draws again until the claim differs from the batch claim's id. The
                    // mapClaims.size() == 1 case stops this from looping forever when every loaded
                    // claim shares one id. If no claims were loaded, nextInt(0) throws and the
                    // outer catch ends the client.
                    while(useClaim == null) {
                        RESTClient.Claim c = claims.get(random.nextInt(claims.size()));
                        if(batchClaim == null || mapClaims.size() == 1 || (c != batchClaim && !(c.id.equals(batchClaim.id)))) {
                            useClaim = c;
                        }
                    }
                }
                try {
                    // Counted before the request, so totalClaims equals successClaims plus
                    // failedClaims.
                    result.totalClaims++;
                    long begin = System.nanoTime();
                    // Reads the current accumulator state first and passes it to addClaim; that
                    // state is also what the log line reports.
                    RESTClient.AccumulatorState oldState = restClient.getAccumulator(useClaim.id);
                    restClient.addClaim(useClaim, oldState, client.sourceSystem);
                    result.successClaims++;
                    result.nanoTime += (System.nanoTime() - begin);
                    logger.info(marker, "OK: ONLINE member={}, acc={}, year={}, amount={}: state: {}. collide={}",
                            useClaim.id.memberId, useClaim.id.accumulatorId, useClaim.id.year, useClaim.amount, oldState.value, generateCollision);
                }catch (Exception ex) {
                    result.failedClaims++;
                    logger.error(marker, "ER: ONLINE member={}, acc={}, year={}, amount={}, collide={}",
                            useClaim.id.memberId, useClaim.id.accumulatorId, useClaim.id.year, useClaim.amount, generateCollision, ex);
                }
                int sleep = client.sleepTime > 0 ? random.nextInt(client.sleepTime) : 0;
                Thread.sleep(sleep);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private Result runBatchClient(Client client) {
        Result result = new Result();
        // Loader callbacks. onPrepare publishes each claim to the online clients before it is
        // sent, and all callbacks update Result while holding its monitor.
        RESTLoader.AddClaimsCallback notifier = new RESTLoader.AddClaimsCallback() {
            Marker marker = MarkerFactory.getMarker("batch");
            long begin;

            @Override
            public void onPrepare(RESTClient.Claim claim) {
                synchronized (result) {
                    setBatchClaim(claim);
                    logger.trace("Batch {}", claim);
                    begin = System.nanoTime();
                    result.totalClaims++;
                }
            }

            @Override
            public void onSuccess(RESTClient.Claim claim, RESTClient.AccumulatorState oldState) {
                synchronized (result) {
                    result.successClaims++;
                    result.nanoTime += (System.nanoTime() - begin);
                    logger.info(marker, "OK: BATCH  member={}, acc={}, year={}, amount={}: state: {}",
                            claim.id.memberId, claim.id.accumulatorId, claim.id.year, claim.amount, oldState.value);
                }
            }

            @Override
            public void onError(RESTClient.Claim claim, Throwable t) {
                synchronized (result) {
                    result.failedClaims++;
                    logger.error(marker, "ER: BATCH  member={}, acc={}, year={}, amount={}",
                            claim.id.memberId, claim.id.accumulatorId, claim.id.year, claim.amount, t);
                }
            }
        };
        try {
            // The batch thread is the last barrier party, so loading starts together with the
            // online clients.
            cyclicBarrier.await();
            if(client.numThreads<=1) {
                RESTLoader restLoader = new RESTLoader(client.serverAddress);
                restLoader.addClaims(Arrays.asList(client.sourceFile), client.sourceSystem, notifier);
            } else {
                RESTLoader.addClaimsMulti(client.serverAddress, Arrays.asList(client.sourceFile), client.sourceSystem, client.numThreads, notifier);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Average is nanoTime / successClaims / 1000000 with integer division; for example, 3
     * successes totalling 45,000,000 ns print 15 ms, and zero successes print 0.
     */
    private static void printResult(PrintStream out, String title, Result result) {
        out.printf("%s: total %3s, success %3s, failed %3s, msec per claim %3s\n",
                title,
                result.totalClaims, result.successClaims, result.failedClaims,
                result.successClaims == 0 ? 0 : result.nanoTime/result.successClaims/1000000);
    }

    /**
     * Starts every online thread, runs one of the two modes, publishes endClaim, joins all threads
     * and prints a table with the batch row first and then the online rows in name order.
     */
    public void run() {
        Result batchResult = null;

        // start all online clients
        onlineClients.values().forEach(onlineClient -> {
            onlineClient.thread.start();
        });

        // release all threads simultaneously
        long begintime = System.nanoTime();
        try {
            if(batchClient != null) {
                AtomicReference<Result> reference = new AtomicReference<>();
                Thread batchThread = new Thread(() -> {
                    reference.set(runBatchClient(batchClient));
                });
                batchThread.setName(batchClient.name);
                batchThread.start();
                // Waits for the loader to finish every claim before the online clients are told to
                // stop.
                batchThread.join();
                batchResult = reference.get();
                // Replaces the summed request time with elapsed wall time measured from just
                // before the batch thread started, so the batch average is elapsed time per
                // successful claim.
                batchResult.nanoTime = System.nanoTime() - begintime;
            } else {
                // The calling thread is the extra barrier party here; the timed sleep starts only
                // once every online client is ready.
                cyclicBarrier.await();
                Thread.sleep(duration.toMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // signal end and wait for all threads to finish
        setBatchClaim(endClaim);
        onlineClients.values().forEach(onlineClient -> {
            try {
                onlineClient.thread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        });

        AsciiTable table = new AsciiTable();
        table.addRule();
        table.addRow("Client", "Total", "Success", "Failed", "Average(msec)");
        table.addRule();
        if(batchResult != null) {
            table.addRow(batchClient.name,
                    batchResult.totalClaims, batchResult.successClaims, batchResult.failedClaims,
                    batchResult.successClaims == 0 ? 0 : batchResult.nanoTime / batchResult.successClaims / 1000000
            );
        }
        for (Map.Entry<String, Client> entry : onlineClients.entrySet()) {
            String name = entry.getKey();
            Client client = entry.getValue();
            // Read only after join, which makes the thread's writes to its Result visible here.
            Result r = client.result;
            table.addRow(name,
                    r.totalClaims, r.successClaims, r.failedClaims,
                    r.successClaims == 0 ? 0 : r.nanoTime / r.successClaims / 1000000
            );
        }
        table.addRule();
        PrintStream out = System.out;
        out.println(table.render());

    }
}
