/*
 * Exercises the REST API of the Spring Boot application on a random port, against the devnet that
 * TestNetwork configures once. Methods run in @Order sequence and share ledger state. Workbook
 * uploads start the batch-load scenario, which the tests poll until it ends. Then member
 * accumulators, online transactions with current and stale state, the year's state overview and
 * the customer-care history are read back for the members those uploads created. Amounts sent and
 * returned are cents.
 */
package com.fenrinex.uhg;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static com.fenrinex.uhg.LoaderTest.ACC;
import static com.fenrinex.uhg.LoaderTest.CLAIM_HEADER;
import static com.fenrinex.uhg.TestNetwork.lines;
import static org.junit.jupiter.api.Assertions.*;

@Order(2)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RestApiTest {
    /**
     * TestRestTemplate resolves the relative paths below against the random port.
     */
    @Autowired
    TestRestTemplate rest;

    @BeforeAll
    static void network() throws Exception {
        TestNetwork.configure();
    }

    JSONObject get(String path) {
        return new JSONObject(rest.getForObject(path, String.class));
    }

    /**
     * Posts the file as the multipart part named file to the scenario with the given id and
     * returns the raw response text, which is not always JSON.
     */
    String upload(String id, File file) {
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("file", new FileSystemResource(file));
        return rest.postForObject("/api/scenarios/" + id, body, String.class);
    }

    /**
     * Sends one online claim; a state other than the member's current state hash comes back as a
     * collision.
     */
    JSONObject transaction(String memberId, int amount, String state) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("memberId", memberId);
        body.put("year", "2026");
        body.put("amount", String.valueOf(amount));
        body.put("accumulatorId", ACC);
        body.put("dateOfService", "1770000000");
        body.put("state", state);
        return new JSONObject(rest.postForObject("/api/transaction", body, String.class));
    }

    /**
     * Builds the four sheets of one batch load: the member on the plan year's channel, a plan with
     * a 100.00 limit, the membership, and the claims. Any claimsBefore rows go ahead of the
     * member's two claims of 20.00 and 30.00, which together make 5000 cents.
     */
    static File batchWorkbook(String suffix, String member, String plan, String... claimsBefore) throws Exception {
        Map<String, List<String>> sheets = new LinkedHashMap<>();
        sheets.put("member", lines("MEMBER_ID,2026", member + ",umr-2026"));
        sheets.put("plan", lines("CHANNEL,PLAN_ID,PLAN_YEAR," + ACC + ",BENEFIT_ADMINISTRATORS,SPONSOR",
                "umr-2026," + plan + ",2026,100.00,UMR,Initech"));
        sheets.put("plan_member", lines("MEMBER_ID,PLAN_ID,CHANNEL", member + "," + plan + ",umr-2026"));
        List<String> claims = new java.util.ArrayList<>(lines(CLAIM_HEADER));
        claims.addAll(lines(claimsBefore));
        claims.addAll(lines("Initech," + member + ",2026," + ACC + ",2026-01-15,20.00,UMR,R1",
                "Initech," + member + ",2026," + ACC + ",2026-01-16,30.00,UMR,R2"));
        sheets.put("claim", claims);
        return TestNetwork.workbook(suffix, sheets);
    }

    @Test
    @Order(1)
    void organization() {
        assertEquals("DevnetMSP", rest.getForObject("/api/org", String.class));
    }

    /**
     * Polls every 100 ms, at most 300 times (about 30 seconds), until running is -1, meaning no
     * scenario is in progress, then returns the first scenario's entry. Once the limit is hit, it
     * returns whatever it last saw.
     */
    JSONObject finished() throws Exception {
        JSONObject scenarios = get("/api/scenarios");
        for (int j = 0; j < 300 && scenarios.getInt("running") != -1; j++) {
            Thread.sleep(100);
            scenarios = get("/api/scenarios");
        }
        return scenarios.getJSONArray("tests").getJSONObject(0);
    }

    @Test
    @Order(2)
    void batchScenarioLoadsUploadedWorkbooks() throws Exception {
        // The same load runs once as .xlsx and once as .ods, each with its own member and plan so
        // the totals do not mix.
        for (String[] run : new String[][]{{".xlsx", "R001", "RP1"}, {".ods", "R002", "RP2"}}) {
            assertTrue(new JSONObject(upload("0", batchWorkbook(run[0], run[1], run[2]))).getBoolean("success"));
            JSONObject scenario = finished();
            assertEquals("Batch Load", scenario.getString("name"));
            assertEquals("Phase 4/4: Add Claims", scenario.getString("phase"));
            // current counts the claim rows processed, here the member's two claims.
            assertEquals(2, scenario.getInt("current"));
            assertTrue(scenario.getJSONObject("lastResult").getBoolean("success"), run[0]);
            assertEquals(5000, get("/api/members/" + run[1] + "/" + ACC + "/2026").getInt("currentValue"), run[0]);
        }
        // A non-numeric id answers with a JSON message, while an unknown number answers with plain
        // text, hence the raw string comparison.
        assertEquals("Wrong scenario number!", new JSONObject(upload("abc", batchWorkbook(".xlsx", "R9", "RP9"))).getString("message"));
        assertEquals("Wrong scenario num!", upload("1", batchWorkbook(".xlsx", "R9", "RP9")));
    }

    @Test
    @Order(3)
    void batchScenarioGoesOnPastFailedClaimsAndRefusesAnUploadItCannotSave() throws Exception {
        // X1 is in no registry: both its claims fail, R003's claims after them still go in
        String failing = "Initech,X1,2026," + ACC + ",2026-01-15,1.00,UMR,X1";
        assertTrue(new JSONObject(upload("0", batchWorkbook(".xlsx", "R003", "RP3", failing, failing))).getBoolean("success"));
        // current counts all four claim rows, the two failed ones included.
        assertEquals(4, finished().getInt("current"));
        assertEquals(5000, get("/api/members/R003/" + ACC + "/2026").getInt("currentValue"));

        // Renaming the upload directory away makes saving the file fail; the finally block must
        // put it back, or later uploads in the run would fail too.
        File uploads = new File("uploaded_files");
        File moved = new File("uploaded_files.moved");
        assertTrue(uploads.renameTo(moved));
        try {
            JSONObject answer = new JSONObject(upload("0", batchWorkbook(".xlsx", "R004", "RP4")));
            assertFalse(answer.getBoolean("success"));
            assertEquals("Can not save file!", answer.getString("message"));
            assertEquals(-1, get("/api/scenarios").getInt("running"));
        } finally {
            assertTrue(moved.renameTo(uploads));
        }
    }

    @Test
    @Order(4)
    void memberAccumulatorAndUnknownMember() {
        JSONObject accumulator = get("/api/members/R001/" + ACC + "/2026");
        assertTrue(accumulator.getBoolean("success"));
        assertEquals(10000, accumulator.getInt("accumulatorLimit"));
        assertFalse(accumulator.getString("state").isEmpty());
        JSONObject unknown = get("/api/members/NOBODY/" + ACC + "/2026");
        assertFalse(unknown.getBoolean("success"));
        // An unknown member is reported as a connection error, not as an empty accumulator.
        assertEquals("Error on blockchain connection", unknown.getString("message"));
    }

    @Test
    @Order(5)
    void transactionWithCurrentThenStaleState() {
        String state = get("/api/members/R001/" + ACC + "/2026").getString("state");
        // R001 stands at 5000 after the batch load, so this claim of 1000 brings it to 6000.
        JSONObject current = transaction("R001", 1000, state);
        assertTrue(current.getBoolean("success"));
        assertFalse(current.getBoolean("wasCollision"));
        assertEquals("Initech", current.getString("planSponsor"));
        assertTrue(current.has("timeOfUpdate"));
        // the same state again is stale now; this claim also reaches the limit of 100.00
        JSONObject stale = transaction("R001", 4000, state);
        assertTrue(stale.getBoolean("wasCollision"));
        // 6000 + 4000 = 10000: the stale claim is still applied and lands exactly on the limit.
        assertEquals(10000, get("/api/members/R001/" + ACC + "/2026").getInt("currentValue"));
    }

    @Test
    @Order(6)
    void stateOfTheYear() {
        JSONObject state = get("/api/state/2026");
        assertTrue(state.getBoolean("success"));
        Map<String, JSONObject> members = new LinkedHashMap<>();
        JSONArray list = state.getJSONArray("members");
        for (int j = 0; j < list.length(); j++) {
            // Keyed by member id, keeping only the first accumulator of each member, which is the
            // only one these tests write.
            members.put(list.getJSONObject(j).getString("memberId"), list.getJSONObject(j).getJSONArray("accumulators").getJSONObject(0));
        }
        JSONObject r001 = members.get("R001");
        assertEquals(10000, r001.getInt("currentValue"));
        assertEquals(10000, r001.getInt("accumulatorLimit"));
        // R001's flags were set by the stale transaction that took it to its limit, while R002
        // only had its batch load.
        assertTrue(r001.getBoolean("wasCollision"));
        assertTrue(r001.getBoolean("wasOverflow"));
        assertFalse(members.get("R002").getBoolean("wasCollision"));
        assertFalse(members.get("R002").getBoolean("wasOverflow"));
    }

    @Test
    @Order(7)
    void customerCareView() {
        JSONObject csr = get("/api/csr/2026/R001/" + ACC);
        assertEquals(10000, csr.getInt("currentValue"));
        assertEquals(10000, csr.getInt("accLimit"));
        assertEquals("Initech", csr.getString("planSponsor"));
        JSONArray history = csr.getJSONArray("history");
        // The two batch claims R1 and R2 come first, then the two online transactions, oldest
        // first.
        assertEquals(4, history.length());
        assertEquals("R2", history.getJSONObject(1).getString("claimId"));
        assertEquals(5000, history.getJSONObject(1).getInt("amountAfterTransaction"));
        // Claims sent through /api/transaction are recorded with source system UI.
        assertEquals("UI", history.getJSONObject(3).getString("sourceSystem"));
    }
}
