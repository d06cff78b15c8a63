/*
 * Integration test of the command-line Loader against the shared devnet, with results read back
 * through an admin connector. Its tests run in @Order sequence, and each relies on ledger state
 * left by the ones before. The sequence is: a claim load before the network is configured, then
 * network setup, members with a channel per year, plans and plan membership, claims summed per
 * member, and finally a stale state hash and an unknown plan sent straight through the connector.
 * Amounts in the files are currency with two decimals and are stored as cents.
 */
package com.fenrinex.uhg;

import com.fenrinex.uhg.fabric.UHGBlockchainConnector;
import com.fenrinex.uhg.fabric.UHGBlockchainConnectorFactory;
import com.fenrinex.uhg.fabric.proto.ClaimAccumulator;
import com.fenrinex.uhg.fabric.proto.InsuredRegistry;
import com.fenrinex.uhg.loader.UHGLoader;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.slf4j.LoggerFactory;

import static com.fenrinex.uhg.TestNetwork.csv;
import static org.junit.jupiter.api.Assertions.*;

@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoaderTest {
    static final String ACC = "In_Network_Individual_Deductible";
    /**
     * Column order of every claim file, also used by RestApiTest and WorkloadTest.
     */
    static final String CLAIM_HEADER = "PLAN_SPONSOR,MEMBER_ID,PLAN_YEAR,ACCUMULATOR_ID,DATE_OF_SERVICE,ADDED_AMOUNT,SOURCE_SYSTEM,SOURCE_CLAIM_ID";
    /**
     * Admin connector shared by all tests, built once in start.
     */
    static UHGBlockchainConnector ledger;

    @BeforeAll
    static void start() throws Exception {
        TestNetwork.start();
        ledger = new UHGBlockchainConnectorFactory(Loader.DEFAULT_NETWORK_CONFIG).getAdminBlockchainConnector();
    }

    static ClaimAccumulator.GetAccumulator accumulator(String memberId) {
        return ClaimAccumulator.GetAccumulator.newBuilder().setMemberId(memberId).setAccumulatorId(ACC).build();
    }

    static ClaimAccumulator.GetPlan plan(String memberId) {
        return ClaimAccumulator.GetPlan.newBuilder().setMemberId(memberId).setPlanYear(2026).build();
    }

    @Test
    @Order(1)
    void claimLoadOnUnconfiguredNetworkReportsFailuresAndReturns() throws Exception {
        // Captures the loader's log events in memory so the failure can be asserted, since
        // Loader.main has to return normally here.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger(UHGLoader.class)).addAppender(log);
        String claims = csv(CLAIM_HEADER, "Acme,L001,2026," + ACC + ",2026-01-15,10.00,UMR,X1").getPath();
        // The network has no chaincode yet, so the claim must fail; the timeout checks that the
        // loader gives up and returns rather than hanging.
        assertTimeoutPreemptively(Duration.ofSeconds(120), () -> Loader.main(new String[]{"--add-claim", claims}));
        assertTrue(log.list.stream().anyMatch(e -> e.getLevel() == Level.ERROR && e.getFormattedMessage().contains("Failed to add claim")));
    }

    @Test
    @Order(2)
    void networkConfigDeploysChaincodesOnChannels() throws Exception {
        TestNetwork.configure();
        // A freshly configured registry holds no members, and reading an accumulator nobody has
        // written returns a message with zero fields rather than failing.
        assertEquals(0, ledger.getMembersFromRegistry().get().getMembersCount());
        assertEquals(0, ledger.getAccumulator(accumulator("L001"), "umr-2026").get().getValueCents());
        assertEquals(0, ledger.getAccumulator(accumulator("L001"), "optum-umr-2026").get().getPlanYear());
    }

    @Test
    @Order(3)
    void addMemberStoresChannelPerYear() throws Exception {
        // Each year column of the member file names that year's channel for the member.
        Loader.main(new String[]{"--add-member", csv("MEMBER_ID,2025,2026",
                "L001,umr-2025,umr-2026", "L002,optum-2025,optum-umr-2026").getPath()});
        InsuredRegistry.Member member = ledger.getMembersFromRegistry().get().getMembersList().stream()
                .filter(m -> m.getId().equals("L001")).findFirst().get();
        // The channel ids are kept in a map keyed by plan year.
        assertEquals("umr-2025", member.getChannelIdsMap().get(2025));
        assertEquals("optum-umr-2026", ledger.getChannelId(InsuredRegistry.GetChannel.newBuilder()
                .setMemberId("L002").setPlanYear(2026).build()).get().getId());
    }

    @Test
    @Order(4)
    void addPlanAndPlanMember() throws Exception {
        Loader.main(new String[]{"--add-plan", csv("CHANNEL,PLAN_ID,PLAN_YEAR," + ACC + ",BENEFIT_ADMINISTRATORS,SPONSOR",
                "umr-2026,LP1,2026,100.00,UMR,Acme", "optum-umr-2026,LP2,2026,2500.50,OPTUM;UMR,Globex").getPath()});
        Loader.main(new String[]{"--add-plan-member", csv("MEMBER_ID,PLAN_ID,CHANNEL",
                "L001,LP1,umr-2026", "L002,LP2,optum-umr-2026").getPath()});
        ClaimAccumulator.Plan plan = ledger.getPlan(plan("L002"), "optum-umr-2026").get();
        assertEquals("LP2", plan.getId());
        assertEquals("Globex", plan.getSponsor());
        // 2500.50 in the plan file is stored as 250050 cents.
        assertEquals(250050, plan.getAccumulatorLimitsMap().get(ACC));
        // The semicolon-separated administrators become a list in file order.
        assertEquals(Arrays.asList("OPTUM", "UMR"), plan.getBenefitAdministratorsList());
        assertEquals(10000, ledger.getPlan(plan("L001"), "umr-2026").get().getAccumulatorLimitsMap().get(ACC));
    }

    @Test
    @Order(5)
    void addClaimSumsEachMembersClaims() throws Exception {
        Loader.main(new String[]{"--add-claim", csv(CLAIM_HEADER,
                "Acme,L001,2026," + ACC + ",2026-01-15,30.00,UMR,C1",
                "Acme,L001,2026," + ACC + ",2026-01-16,45.50,UMR,C2",
                "Globex,L002,2026," + ACC + ",2026-01-17,12.34,OPTUM,C3",
                "Acme,L001,2026," + ACC + ",2026-01-18,24.50,UMR,C4").getPath()});
        // L001's claims of 30.00 + 45.50 + 24.50 add up to exactly 10000 cents; the 10.00 claim of
        // the first test never counted.
        assertEquals(10000, ledger.getAccumulator(accumulator("L001"), "umr-2026").get().getValueCents());
        assertEquals(1234, ledger.getAccumulator(accumulator("L002"), "optum-umr-2026").get().getValueCents());
        ClaimAccumulator.History history = ledger.getAccumulatorHistory(accumulator("L001"), "umr-2026").get();
        // There is one history entry per applied claim, and the third and last entry holds the
        // running total.
        assertEquals(3, history.getHistoryCount());
        assertEquals(10000, history.getHistory(2).getValue());
        // the state hashes UHGLoader sent were current; the last claim reached the limit of 100.00
        ClaimAccumulator.Events events = ledger.getEventLogs(accumulator("L001"), "umr-2026").get();
        assertEquals(0, events.getCollisionCount());
        assertEquals(1, events.getLimitReachedCount());
    }

    @Test
    @Order(6)
    void staleStateIsCollisionAndUnknownPlanFails() throws Exception {
        // Sent straight through the connector with a made-up state hash instead of through the
        // loader.
        ClaimAccumulator.Claim claim = ClaimAccumulator.Claim.newBuilder().setMemberId("L002").setAccumulatorId(ACC)
                .setPlanYear(2026).setAmountCents(100).build();
        assertTrue(ledger.addClaim(ClaimAccumulator.AddClaim.newBuilder().setClaim(claim).setStateHash("stale").build(),
                "optum-umr-2026").get(20, java.util.concurrent.TimeUnit.SECONDS).getWasCollision());
        assertEquals(1, ledger.getEventLogs(accumulator("L002"), "optum-umr-2026").get().getCollisionCount());
        // The collision is recorded, but the claim is still applied: 1234 + 100 = 1334 cents.
        assertEquals(1334, ledger.getAccumulator(accumulator("L002"), "optum-umr-2026").get().getValueCents());

        // A missing plan fails in the chaincode, the connector's future completes exceptionally,
        // and the chaincode's message survives in the ExecutionException text.
        ExecutionException e = assertThrows(ExecutionException.class, () -> ledger.addMemberToPlan(ClaimAccumulator.AddMember
                .newBuilder().setMemberId("L003").setPlanId("NOPLAN").build(), "umr-2026").get());
        assertTrue(e.getMessage().contains("plan NOPLAN not found"), e.getMessage());
    }
}
