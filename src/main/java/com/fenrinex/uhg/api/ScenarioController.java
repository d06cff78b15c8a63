/*
 * Serves a JSON REST API under /api that reads and writes claim accumulator data through one
 * blockchain connector and runs upload-driven scenarios. postConstruct builds the connector from
 * the configured file and registers the scenario, and every handler depends on that connector
 * being set. The query and transaction handlers first resolve a member's channel for a plan year,
 * then send accumulator, plan, claim or history requests to that channel, blocking on each future
 * in turn. Scenario runs save the uploaded file, record the running index in shared state, and
 * clear it from an asynchronous completion callback.
 */
package com.fenrinex.uhg.api;

import com.fenrinex.uhg.api.scenarios.FileBasedScenario;
import com.fenrinex.uhg.api.scenarios.ScenarioModel;
import com.fenrinex.uhg.fabric.UHGBlockchainConnector;
import com.fenrinex.uhg.fabric.UHGBlockchainConnectorFactory;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator;
import com.fenrinex.uhg.fabric.proto.InsuredRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Each handler builds its JSON by hand with org.json and returns it as a String, reporting
 * failures as "success": false with a "message" rather than through HTTP status codes.
 */
@RestController
@RequestMapping("/api")
public class ScenarioController {
    private final Logger logger = org.slf4j.LoggerFactory.getLogger(this.getClass());
    /**
     * Static, so the list is shared by every instance of this controller and each postConstruct
     * call appends to it. A scenario's position in this list is the id that runScenario accepts
     * and that getScenarios lists.
     */
    private static final List<ScenarioModel> scenarios = new ArrayList<>();
    /**
     * Path of the connector configuration, injected from the "fabricConfigFile" property before
     * postConstruct reads it.
     */
    @Value("${fabricConfigFile}")
    String fabricConfigFile;
    @Value("${organization}")
    String organization;
    /**
     * Assigned only in postConstruct. If the factory throws, the exception is printed and this
     * stays null.
     */
    UHGBlockchainConnector blockchain;
    /**
     * -1 means no scenario is running; otherwise it holds the list index of the scenario started
     * last.
     */
    private int runningScenarioId = -1;

    @PostConstruct
    public void postConstruct() {
        try {
            blockchain = new UHGBlockchainConnectorFactory(fabricConfigFile).getAdminBlockchainConnector();
            // This is the only scenario added, so it sits at index 0 when the list starts empty.
            // It shares the admin connector with the handlers.
            scenarios.add(
                new FileBasedScenario(
                    "Batch Load",
                    "Simulates nightly batch loading from UMR",
                    blockchain
                )
            );
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no produces attribute, so the organization value is returned as plain text.
     */
    @RequestMapping(value = "/org")
    public String getOrg() {
        return organization;
    }

    /**
     * "running" holds -1 or the active index, and "tests" lists each scenario's JSON in list
     * order.
     */
    @RequestMapping(value = "/scenarios", method = RequestMethod.GET, produces = "application/json")
    public String getScenarios() {
        JSONObject result = new JSONObject();
        result.put("running", runningScenarioId);
        result.put("tests", scenarios.stream().map(ScenarioModel::toJSON).collect(Collectors.toList()));
        result.put("success", true);
        return result.toString();
    }

    /**
     * Makes three blocking lookups in order: the member's channel, the accumulator on that
     * channel, and the plan's limit for this accumulator id. Each step that fails returns straight
     * away with its own message.
     */
    @RequestMapping(value = "/members/{id}/{accumulatorId}/{year}", produces = "application/json", method = RequestMethod.GET)
    public String get(
            @PathVariable("id") String id,
            @PathVariable("accumulatorId") String accumulatorId,
            @PathVariable("year") int year) {

        JSONObject resultJSON = new JSONObject();
        InsuredRegistry.GetChannel gc = InsuredRegistry.GetChannel.newBuilder()
                .setMemberId(id)
                .setPlanYear(year)
                .build();
        // Must be resolved first, because the accumulator and plan requests below are sent to this
        // channel.
        String channel = null;
        try {
            channel = blockchain.getChannelId(gc).get().getId();
        } catch (InterruptedException | ExecutionException e) {
            logger.error("" ,e);
            resultJSON.put("success", false);
            resultJSON.put("message", "Error on blockchain connection");
            return resultJSON.toString();
        }
        ClaimAccumulator.GetAccumulator getAccumulator = ClaimAccumulator.GetAccumulator.newBuilder()
                .setAccumulatorId(accumulatorId)
                .setMemberId(id)
                .setPlanYear(year)
                .build();
        int limit = 0;
        int value = 0;
        String state;
        try {
            // get() blocks until the connector's future completes, and an ExecutionException wraps
            // a failure from the call itself.
            ClaimAccumulator.Accumulator accumulator = blockchain.getAccumulator(getAccumulator, channel).get();
            value = accumulator.getValueCents();
            // The state hash is returned to the client, and runTransaction passes it back as
            // "state" when a claim is added.
            state = accumulator.getStateHash();
        } catch (InterruptedException | ExecutionException e) {
            resultJSON.put("success", false);
            resultJSON.put("message", "Error on get accumulator");
            e.printStackTrace();
            return resultJSON.toString();
        }
        ClaimAccumulator.GetPlan getPlan = ClaimAccumulator.GetPlan.newBuilder()
                .setMemberId(id)
                .setPlanYear(year)
                .build();
        try {
            // The plan's limits map is keyed by accumulator id, so the same id from the path
            // selects this accumulator's limit.
            limit = blockchain.getPlan(getPlan,channel).get().getAccumulatorLimitsMap().get(accumulatorId);
        } catch (InterruptedException | ExecutionException e) {
            logger.error("",e);
            resultJSON.put("success", false);
            resultJSON.put("message", "Error on get limit");
            return resultJSON.toString();
        }
        resultJSON.put("success", true);
        resultJSON.put("state", state);
        resultJSON.put("currentValue", value);
        resultJSON.put("accumulatorLimit", limit);
        return resultJSON.toString();
    }

    /**
     * Walks every registry member and, for members with a channel for this year, lists each plan
     * accumulator with its value, limit and event flags. A failure on any member or accumulator
     * sets success to false and records a message, but the loop carries on. A failure fetching the
     * registry itself propagates out of the method.
     */
    @RequestMapping(value = "state/{year}", produces = "application/json")
    public String getState(@PathVariable("year") int year) throws  InterruptedException, ExecutionException {

        JSONObject resultJSON = new JSONObject();
        resultJSON.put("success", true);
        JSONArray members = new JSONArray();
        // Inside this lambda, return skips to the next member, like continue in a loop.
        blockchain.getMembersFromRegistry().get().getMembersList().forEach(member -> {
            if(member.getId().isEmpty()) {
                return;
            }
            try {
                // The member's channel ids are keyed by plan year. A member with no entry for the
                // requested year is left out of the result.
                String channel = member.getChannelIdsMap().get(year);
                if(channel == null) {
                    return;
                } else {
                    ClaimAccumulator.GetPlan getPlan = ClaimAccumulator.GetPlan.newBuilder()
                        .setMemberId(member.getId())
                        .setPlanYear(year)
                        .build();
                    ClaimAccumulator.Plan plan = blockchain.getPlan(getPlan, channel).get();
                    JSONObject memberItem = new JSONObject();
                    JSONArray accumulators = new JSONArray();
                    // One entry is produced per key in the plan's limits map, so only accumulators
                    // that have a limit are listed.
                    plan.getAccumulatorLimitsMap().keySet().forEach(accType -> {
                        ClaimAccumulator.GetAccumulator accRef = ClaimAccumulator.GetAccumulator.newBuilder()
                            .setAccumulatorId(accType)
                            .setMemberId(member.getId())
                            .setPlanYear(year)
                            .build();
                        try {
                            ClaimAccumulator.Accumulator accumulator = blockchain.getAccumulator(accRef, channel).get();
                            int accumulatorValue = accumulator.getValueCents();
                            int accumulatorLimit = plan.getAccumulatorLimitsMap().get(accType);
                            ClaimAccumulator.Events eventLog = blockchain.getEventLogs(accRef,channel).get();
                            // A flag is true when the event log holds at least one such event, for
                            // example a collision count of 2 gives true and 0 gives false.
                            boolean wasCollision = eventLog.getCollisionCount() > 0;
                            boolean wasOverflow = eventLog.getLimitReachedCount() > 0;
                            JSONObject accumulatorItem = new JSONObject();
                            accumulatorItem.put("accumulatorId", accumulator.getAccumulatorId());
                            accumulatorItem.put("currentValue", accumulatorValue);
                            accumulatorItem.put("accumulatorLimit",accumulatorLimit);
                            accumulatorItem.put("wasCollision", wasCollision);
                            accumulatorItem.put("wasOverflow", wasOverflow);
                            accumulators.put(accumulatorItem);
                        } catch (Exception e1) {
                            logger.error("" ,e1);
                            // The same resultJSON object is changed from inside the lambdas, so a
                            // later failure overwrites the message of an earlier one.
                            resultJSON.put("success", false);
                            resultJSON.put("message", "Exception was happened");
                        }
                    });
                    memberItem.put("memberId", member.getId());
                    memberItem.put("accumulators", accumulators);
                    members.put(memberItem);
                }
            } catch (Exception e) {
                logger.error("" ,e);
                resultJSON.put("success", false);
                resultJSON.put("message", "Exception was happened");
            }
        });

        // After any failure the response carries success false and the last message, and the
        // members array is not attached.
        if(resultJSON.getBoolean("success")) {
            resultJSON.put("success", true);
            resultJSON.put("members",members);
        }
        return resultJSON.toString();
    }

    /**
     * Returns as soon as the scenario has started. The result is stored on the scenario later by
     * the completion callback and can be read through getScenarios.
     */
    @RequestMapping(value = "/scenarios/{id}", produces = "application/json")
    public String runScenario(@RequestParam("file") MultipartFile file, @PathVariable ("id") String id) {
        JSONObject resultJSON = new JSONObject();
        int index;
        try {
            index = Integer.parseInt(id);
        } catch (NumberFormatException x) {
            logger.error("Error on index parsing: ", x);
            resultJSON.put("success", false);
            resultJSON.put("message", "Wrong scenario number!");
            return resultJSON.toString();
        }
        // An out-of-range index returns plain text, not JSON. With the single registered scenario,
        // only id "0" passes this check.
        if(index < 0 || index >= scenarios.size()) {
            return "Wrong scenario num!";
        }
        // Keep only the file name so the upload stays inside the upload directory
        String filePath = "uploaded_files/" + new File(String.valueOf(file.getOriginalFilename())).getName();
        // The path is relative to the working directory. FileOutputStream does not create parent
        // directories, so a missing uploaded_files directory makes saveToFile return false.
        if (!saveToFile(file, filePath)) {
            resultJSON.put("success", false);
            resultJSON.put("message", "Can not save file!");
            return resultJSON.toString();
        }
        // Set before execute is called, so getScenarios reports this index while the scenario
        // runs.
        runningScenarioId = index;
        // This callback runs when the returned stage completes. It clears the running marker and
        // stores the answer on the same scenario.
        scenarios.get(index).execute(filePath).thenApply(answer -> {
            logger.debug("Setting -1 to running scenario");
            runningScenarioId = -1;
            scenarios.get(index).setResult(answer);
            return answer;
        });
        resultJSON.put("success", true);
        resultJSON.put("message", "OK");
        return resultJSON.toString();
    }

    /**
     * Reads memberId, year, amount, accumulatorId, dateOfService and state from the body. Year and
     * amount are parsed as int and dateOfService as long, from decimal strings. The response
     * reports whether a collision occurred, the plan sponsor, and the elapsed time.
     */
    @RequestMapping(value = "/transaction", produces = "application/json")
    public String runTransaction(
            @RequestBody Map<String, String > body) {
        logger.debug("Request for claim transaction with: {}", body.toString());
        JSONObject resultJSON = new JSONObject();
        // Starts timing before the channel lookup, so timeOfUpdate covers the lookup, the claim
        // and the plan fetch.
        long startTime = System.currentTimeMillis();

        InsuredRegistry.GetChannel gc = InsuredRegistry.GetChannel.newBuilder()
                .setMemberId(body.get("memberId"))
                .setPlanYear(Integer.parseInt(body.get("year")))
                .build();

        String channel = null;
        try {
            channel = blockchain.getChannelId(gc).get().getId();
        } catch (InterruptedException | ExecutionException e) {
            logger.error("" ,e);
            resultJSON.put("success", false);
            resultJSON.put("message", "Error on blockchain connection");
            return resultJSON.toString();
        }


        // Defaults to "UI" when the body has no sourceSystem key.
        String sourceSystem = "UI";
        if (body.get("sourceSystem") != null) {
            sourceSystem = body.get("sourceSystem");
        }

        String sourceClaimId = body.get("sourceClaimId");
        if (sourceClaimId == null) {
            // Takes the first 8 characters of a random UUID, which is its first group of hex
            // digits, for example "3f2a9c1e".
            sourceClaimId = UUID.randomUUID().toString().substring(0,8);
        }

        ClaimAccumulator.Claim claim = ClaimAccumulator.Claim.newBuilder()
                .setMemberId(body.get("memberId"))
                .setPlanYear(Integer.parseInt(body.get("year")))
                .setAmountCents(Integer.parseInt(body.get("amount")))
                .setSourceSystem(sourceSystem)
                .setAccumulatorId(body.get("accumulatorId"))
                .setDateOfService(Long.parseLong(body.get("dateOfService")))
                .setSourceClaimId(sourceClaimId)
                .build();

        ClaimAccumulator.AddClaim addClaim = ClaimAccumulator.AddClaim.newBuilder()
                .setClaim(claim)
                .setStateHash(body.get("state"))
                .build();

        try {
            ClaimAccumulator.AddClaimResponse resp = blockchain.addClaim(addClaim, channel).get();
            resultJSON.put("wasCollision", resp.getWasCollision());
            ClaimAccumulator.GetPlan getPlanMessage = ClaimAccumulator.GetPlan.newBuilder()
                    .setMemberId(body.get("memberId"))
                    .setPlanYear(Integer.parseInt(body.get("year")))
                    .build();

            // The plan is fetched after the claim is added, only to report its sponsor.
            ClaimAccumulator.Plan plan = blockchain.getPlan(getPlanMessage,channel).get();
            resultJSON.put("planSponsor",plan.getSponsor());

        } catch (InterruptedException | ExecutionException e) {
            logger.error("" ,e);
            resultJSON.put("success", false);
            resultJSON.put("message", "Error on add claim to blockchain");
            return resultJSON.toString();
        }

        resultJSON.put("success", true);
        // The elapsed time is in milliseconds, for example a start of 1000 and an end of 1250
        // gives 250.
        resultJSON.put("timeOfUpdate", System.currentTimeMillis() - startTime);
        return resultJSON.toString();
    }

    /**
     * Copies the upload to the given path, replacing any existing file there. Returns false after
     * logging when reading, opening or writing throws an IOException.
     */
    private boolean saveToFile (MultipartFile file, String uploadedFileLocation) {
        try {
            InputStream inputStream = file.getInputStream();
            File targetFile = new File(uploadedFileLocation);
            OutputStream outStream = new FileOutputStream(targetFile);
            byte[] buffer = new byte[8192];
            int bytesRead;
            // read returns -1 at end of stream, and only bytesRead bytes are written because the
            // last chunk can be partial. For example, a 10000-byte upload is written as 8192 bytes
            // and then 1808.
            while((bytesRead = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
            // closeQuietly ignores errors raised while closing the streams.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outStream);
            return true;
        } catch (IOException e) {
            logger.error("Can not save file! Excepton: ", e);
            return false;
        }
    }

    /**
     * Gives a customer-care view of one accumulator: its current value, the plan sponsor, the
     * limit and the claim history. Unlike the other handlers it catches nothing, so any failure
     * propagates and success stays true in every response that is returned.
     */
    @RequestMapping(value = "csr/{year}/{memberId}/{accType}", produces = "application/json")
    public String getCustomerCareMemberSearch(@PathVariable("year") int year,
                                              @PathVariable("memberId") String memberId,
                                              @PathVariable("accType") String accType)
            throws  InterruptedException, ExecutionException {

        JSONObject resultJSON = new JSONObject();
        resultJSON.put("success", true);


        InsuredRegistry.GetChannel gc = InsuredRegistry.GetChannel.newBuilder()
                .setMemberId(memberId)
                .setPlanYear(year)
                .build();

        // Blocks on the channel lookup, because the requests that follow are all sent to this
        // channel.
        String channel = blockchain.getChannelId(gc).get().getId();

        ClaimAccumulator.GetAccumulator accRef = ClaimAccumulator.GetAccumulator.newBuilder()
            .setAccumulatorId(accType)
            .setMemberId(memberId)
            .setPlanYear(year)
            .build();

        int currentValue = blockchain.getAccumulator(accRef, channel).get().getValueCents();
        resultJSON.put("currentValue", currentValue);

        ClaimAccumulator.GetPlan gp = ClaimAccumulator.GetPlan.newBuilder()
            .setMemberId(memberId)
            .setPlanYear(year)
            .build();

        ClaimAccumulator.Plan plan = blockchain.getPlan(gp, channel).get();
        String planSponsor = plan.getSponsor();
        resultJSON.put("planSponsor", planSponsor);

        int accLimit = plan.getAccumulatorLimitsMap().get(accType);
        resultJSON.put("accLimit", accLimit);

        JSONArray history = new JSONArray();
        // Produces one entry per history item in the order the connector returns them.
        // amountAfterTransaction is the accumulator's value once that claim was applied.
        blockchain.getAccumulatorHistory(accRef,channel).get().getHistoryList().forEach(historyItem -> {
            JSONObject historyJsonItem = new JSONObject();
            historyJsonItem.put("dateOfService", historyItem.getClaim().getDateOfService());
            historyJsonItem.put("acc", historyItem.getClaim().getAccumulatorId());
            historyJsonItem.put("amountAdded", historyItem.getClaim().getAmountCents());
            historyJsonItem.put("amountAfterTransaction", historyItem.getValue());
            historyJsonItem.put("sourceSystem", historyItem.getClaim().getSourceSystem());
            historyJsonItem.put("claimId", historyItem.getClaim().getSourceClaimId());
            history.put(historyJsonItem);
        });

        resultJSON.put("history", history);

        return resultJSON.toString();

    }




}
