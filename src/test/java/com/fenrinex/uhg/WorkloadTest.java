/*
 * End-to-end test of the workload simulator. It writes a YAML script of batch and online clients
 * aimed at the running REST server, runs it through Launcher, and reads each client's totals from
 * the table the simulator prints. Before any test, seven members on one channel join a plan with a
 * 5000.00 limit. Batch claims go to members that no other test writes, so their accumulators can
 * be checked as exact sums of the claims sent.
 */
package com.fenrinex.uhg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;

import static com.fenrinex.uhg.LoaderTest.ACC;
import static com.fenrinex.uhg.LoaderTest.CLAIM_HEADER;
import static com.fenrinex.uhg.TestNetwork.csv;
import static com.fenrinex.uhg.TestNetwork.lines;
import static org.junit.jupiter.api.Assertions.*;

@Order(3)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WorkloadTest {
    @LocalServerPort
    int port;
    @Autowired
    TestRestTemplate rest;

    @BeforeAll
    static void members() throws Exception {
        TestNetwork.configure();
        Loader.main(new String[]{"--add-member", csv("MEMBER_ID,2026",
                "W1,umr-2026", "W2,umr-2026", "W3,umr-2026", "W4,umr-2026", "W5,umr-2026", "W6,umr-2026", "W9,umr-2026").getPath()});
        Loader.main(new String[]{"--add-plan", csv("CHANNEL,PLAN_ID,PLAN_YEAR," + ACC + ",BENEFIT_ADMINISTRATORS,SPONSOR",
                "umr-2026,WP,2026,5000.00,UMR,Hooli").getPath()});
        Loader.main(new String[]{"--add-plan-member", csv("MEMBER_ID,PLAN_ID,CHANNEL",
                "W1,WP,umr-2026", "W2,WP,umr-2026", "W3,WP,umr-2026", "W4,WP,umr-2026", "W5,WP,umr-2026", "W6,WP,umr-2026", "W9,WP,umr-2026").getPath()});
    }

    /**
     * Claims of 10.00 to 10.0n, round robin over the members; returns the sheet's path.
     */
    static String claims(int count, String... members) throws Exception {
        // Row 0 is the header, and claim j goes to members[j % members.length] with amount 10.0
        // followed by j % 10. With claims(6, "W1", "W2"), claim 5 goes to W2 as 10.05 under claim
        // id W5.
        String[] rows = new String[count + 1];
        rows[0] = CLAIM_HEADER;
        for (int j = 0; j < count; j++) {
            rows[j + 1] = "Hooli," + members[j % members.length] + ",2026," + ACC + ",2026-02-01,10.0" + j % 10 + ",UMR,W" + j;
        }
        // The returned source names the sheet before the @ and the workbook path after it.
        return "claim@" + TestNetwork.workbook(".xlsx", Collections.singletonMap("claim", lines(rows))).getPath();
    }

    /**
     * Runs the script through Launcher and returns each client's row: total, success, failed.
     */
    Map<String, long[]> launch(String script) throws Exception {
        File file = File.createTempFile("workload", ".yaml");
        // SERVER in the script stands for the address of the server this test started.
        Files.write(file.toPath(), script.replace("SERVER", "http://localhost:" + port).getBytes());
        PrintStream out = System.out;
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        // The simulator prints its result table to System.out, so the output is captured here and
        // restored in finally even if the run fails.
        System.setOut(new PrintStream(table, true));
        try {
            Launcher.main(new String[]{file.getPath()});
        } finally {
            System.setOut(out);
        }
        Map<String, long[]> rows = new HashMap<>();
        for (String line : table.toString().split("\n")) {
            // Cells are separated by the box-drawing bar, and cells[0] is the text before the
            // first bar. Only lines whose total column is all digits are data rows, which skips
            // borders and the header.
            String[] cells = line.split("│");
            if (cells.length > 4 && cells[2].trim().matches("\\d+")) {
                rows.put(cells[1].trim(), new long[]{Long.parseLong(cells[2].trim()),
                        Long.parseLong(cells[3].trim()), Long.parseLong(cells[4].trim())});
            }
        }
        return rows;
    }

    JSONObject accumulator(String member) {
        return new JSONObject(rest.getForObject("/api/members/" + member + "/" + ACC + "/2026", String.class));
    }

    @Test
    void batchAndOnlineClientsPrintTheirTotals() throws Exception {
        Map<String, long[]> rows = launch("batch:\n  serverAddress: SERVER\n  sourceFile: " + claims(6, "W1", "W2")
                + "\n  sourceSystem: BATCH\n  numThreads: 1\n"
                + "online:\n  class: online\n  serverAddress: SERVER\n  sourceFile: " + claims(3, "W9")
                + "\n  sourceSystem: ONLINE\n  collisionPercent: 50\n  sleepTime: 50\n");
        assertArrayEquals(new long[]{6, 6, 0}, rows.get("batch"));
        long[] online = rows.get("online");
        // Each online claim counts as exactly one of success or failure.
        assertEquals(online[0], online[1] + online[2]);
        assertTrue(online[0] > 0);
        // W1 got claims 0, 2, 4; W2 claims 1, 3, 5
        assertEquals(1000 + 1002 + 1004, accumulator("W1").getInt("currentValue"));
        assertEquals(1001 + 1003 + 1005, accumulator("W2").getInt("currentValue"));
    }

    @Test
    void batchOnManyThreadsNeverOverlapsAMembersClaims() throws Exception {
        Map<String, long[]> rows = launch("batch:\n  serverAddress: SERVER\n  sourceFile: " + claims(30, "W3", "W4", "W5")
                + "\n  sourceSystem: BATCH\n  numThreads: 4\n");
        assertArrayEquals(new long[]{30, 30, 0}, rows.get("batch"));
        assertEquals(1, rows.size());
        // Each member gets ten claims whose last digits cover 0 to 9 once, so all three come to
        // 10000 + 45 = 10045 cents.
        int[] sums = new int[3];
        for (int j = 0; j < 30; j++) {
            sums[j % 3] += 1000 + j % 10;
        }
        JSONArray members = new JSONObject(rest.getForObject("/api/state/2026", String.class)).getJSONArray("members");
        for (int j = 0; j < members.length(); j++) {
            String id = members.getJSONObject(j).getString("memberId");
            // Only the batch's members are checked; the others come from other tests and classes.
            if (id.matches("W[345]")) {
                JSONObject acc = members.getJSONObject(j).getJSONArray("accumulators").getJSONObject(0);
                assertEquals(sums[id.charAt(1) - '3'], acc.getInt("currentValue"), id);
                // A collision would show two threads sending claims of the same member against the
                // same state.
                assertFalse(acc.getBoolean("wasCollision"), id);
            }
        }
    }

    @Test
    void onlineClientsWithDefaultsAnUnreadableFileOrOnlyTheBatchsAccumulator() throws Exception {
        // The first script's duration PT2S, an ISO-8601 duration of two seconds, bounds its online
        // clients, and the preemptive timeout fails the test if either launch hangs.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            // no collisionPercent or sleepTime: 0, claims without a pause; a missing file: no claims, the rest run
            Map<String, long[]> rows = launch("duration: PT2S\n"
                    + "defaults:\n  class: online\n  serverAddress: SERVER\n  sourceFile: " + claims(3, "W9")
                    + "\n  sourceSystem: ONLINE\n"
                    + "missing:\n  class: online\n  serverAddress: SERVER\n  sourceFile: claim@data/missing.xlsx"
                    + "\n  sourceSystem: ONLINE\n  collisionPercent: 10\n  sleepTime: 10\n");
            assertTrue(rows.get("defaults")[0] > 1);
            assertArrayEquals(new long[]{0, 0, 0}, rows.get("missing"));
            // every online claim is of the accumulator the batch sends to
            rows = launch("batch:\n  serverAddress: SERVER\n  sourceFile: " + claims(4, "W6") + "\n  sourceSystem: BATCH\n"
                    + "same:\n  class: online\n  serverAddress: SERVER\n  sourceFile: " + claims(2, "W6")
                    + "\n  sourceSystem: ONLINE\n  collisionPercent: 0\n  sleepTime: 10\n");
            // The batch still sends all four of W6's claims while the online client claims the
            // same accumulator.
            assertEquals(4, rows.get("batch")[0]);
            assertTrue(rows.get("same")[0] > 0);
        });
    }
}
