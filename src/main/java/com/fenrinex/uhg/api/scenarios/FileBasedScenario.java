/*
 * Loads the contents of the given file path into the blockchain connector as one asynchronous
 * scenario run. A single background task calls four UHGLoader steps in a fixed order: members,
 * plans, plan members, then claims. Each step reports progress through a callback that updates the
 * inherited phase, current and total counters. Those counters are reset around each step so
 * observers see per-step progress. Whether the steps finish or one throws, the task returns a
 * TestResultModel timed from the claims step if it was reached, otherwise from the start of the
 * run.
 */
package com.fenrinex.uhg.api.scenarios;

import com.fenrinex.uhg.fabric.UHGBlockchainConnector;
import com.fenrinex.uhg.loader.UHGLoader;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileBasedScenario extends ScenarioModel {
    public static String CONFIG = "fabric.yaml";
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final UHGBlockchainConnector blockchain;

    public FileBasedScenario(String name, String description, UHGBlockchainConnector blockchain) {
        super(name, description, true);
        this.blockchain = blockchain;
    }

    @Override
    public CompletableFuture<TestResultModel> execute(final String filePath) {
        logger.info("Start execution of FILE BASED scenario");
        // With no executor given, supplyAsync runs the work on the default async pool, and the
        // caller gets the future back at once.
        return CompletableFuture.supplyAsync(new Supplier<TestResultModel>() {
            @Override
            public TestResultModel get() {
                long startTime = System.currentTimeMillis();
                long startMillis = System.currentTimeMillis();
                logger.debug("Files to run: {}", filePath);
                try {
                    setPhase("Phase 1/4: Add Members");
                    setCurrent(0);
                    setTotal(0);
                    // The callback ignores the title and average it is given, and narrows current
                    // and total to int before storing them.
                    UHGLoader.addMembers(blockchain, filePath, (title, current, total, average) -> {
                        logger.debug("Add members: {}/{}", current, total);
                        setCurrent((int) current);
                        setTotal((int) total);
                    });

                    // The counters are cleared before the next phase label is set, so the previous
                    // step's counts never show under it.
                    setCurrent(0);
                    setTotal(0);
                    setPhase("Phase 2/4: Add Plans");
                    UHGLoader.addPlans(blockchain, filePath, (title, current, total, average) -> {
                        logger.debug("Add plans: {}/{}", current, total);
                        setCurrent((int) current);
                        setTotal((int) total);
                    });

                    setCurrent(0);
                    setTotal(0);
                    setPhase("Phase 3/4: Add Plan Members");
                    UHGLoader.addPlanMembers(blockchain, filePath, (title, current, total, average) -> {
                        logger.debug("Add plan members: {}/{}", current, total);
                        setCurrent((int) current);
                        setTotal((int) total);
                    });

                    setCurrent(0);
                    setTotal(0);
                    setPhase("Phase 4/4: Add Claims");
                    // Restarting the clock here means the reported duration and average cover only
                    // the claims step.
                    startMillis = System.currentTimeMillis();
                    UHGLoader.addClaims(blockchain, filePath, (title, current, total, average) -> {
                        logger.debug("Add claims: {}/{}", current, total);
                        setCurrent((int) current);
                        setTotal((int) total);
                    });
                    logger.debug("Super first scenario successfully executed");
                } catch (Exception e) {
                    logger.error("GOT ERROR: ", e);
                    // On failure, getTotal() is whatever the failing step last reported, possibly
                    // 0 after a reset. Because the division is in float, a total of 0 yields
                    // Infinity or NaN rather than an exception.
                    return new TestResultModel(
                            startTime,
                            System.currentTimeMillis() - startMillis,
                            (float) (System.currentTimeMillis() - startMillis) / getTotal(),
                            getTotal(),
                            false,
                            "Error!");
                }
                // Example: if the claims step reports a total of 500 and takes 2000 ms, the result
                // records 2000 ms and an average of 4.0 ms per claim.
                return new TestResultModel(
                        startTime,
                        System.currentTimeMillis() - startMillis,
                        (float) (System.currentTimeMillis() - startMillis) / getTotal(),
                        getTotal(),
                        true,
                        "Everything was OK");

            }
        });
    }
}
