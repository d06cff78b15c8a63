/*
 * Checks that the file suppliers turn CSV rows into protobuf messages and plain records, that xlsx
 * and ods workbooks holding the same rows in named sheets give equal results, and that unknown
 * file types are refused. Each fixture is a header line plus one data row. The TestNetwork helpers
 * write the fixtures to files, and the tests pass those paths to the suppliers. A supplier's get
 * hands out one record per call and returns null once the rows are used up.
 */
package com.fenrinex.uhg.file;

import com.fenrinex.uhg.fabric.proto.ClaimAccumulator;
import com.fenrinex.uhg.fabric.proto.InsuredRegistry;
import com.fenrinex.uhg.rest.data.ClaimDataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.fenrinex.uhg.TestNetwork.csv;
import static com.fenrinex.uhg.TestNetwork.lines;
import static com.fenrinex.uhg.TestNetwork.workbook;
import static org.junit.jupiter.api.Assertions.*;

class FileFormatsTest {
    /**
     * The header columns after MEMBER_ID are plan years, and each becomes a key of the member's
     * channel-id map with that row's cell as value, so 2025 maps to umr-2025.
     */
    static final String[] MEMBERS = {"MEMBER_ID,2025,2026", "M1,umr-2025,optum-umr-2026"};
    /**
     * A column named like an accumulator id holds that accumulator's limit in dollars, and 1234.56
     * is expected back as 123456 cents.
     */
    static final String[] PLANS = {"CHANNEL,PLAN_ID,PLAN_YEAR,In_Network_Individual_Deductible,BENEFIT_ADMINISTRATORS,SPONSOR",
            "umr-2026,P1,2026,1234.56,OPTUM;UMR:BA3;BA4,Acme"};
    // the benefit administrators split on any of ",:;"
    static final String PLAN_CSV = "umr-2026,P1,2026,1234.56,\"OPTUM,UMR:BA3;BA4\",Acme";
    /**
     * Links member M1 to plan P1 on channel umr-2026.
     */
    static final String[] PLAN_MEMBERS = {"MEMBER_ID,PLAN_ID,CHANNEL", "M1,P1,umr-2026"};
    /**
     * ADDED_AMOUNT 12.34 is expected as 1234 cents, and DATE_OF_SERVICE as seconds since the
     * epoch.
     */
    static final String[] CLAIMS = {"PLAN_SPONSOR,MEMBER_ID,PLAN_YEAR,ACCUMULATOR_ID,DATE_OF_SERVICE,ADDED_AMOUNT,SOURCE_SYSTEM,SOURCE_CLAIM_ID",
            "Acme,M1,2026,In_Network_Individual_Deductible,2026-01-15,12.34,UMR,C1"};

    /**
     * Writes all four fixtures into one workbook with one sheet per fixture, named after its kind,
     * so each supplier can be pointed at its own sheet; LinkedHashMap keeps the sheets in
     * insertion order.
     */
    static File book(String suffix) throws Exception {
        Map<String, List<String>> sheets = new LinkedHashMap<>();
        sheets.put("member", lines(MEMBERS));
        sheets.put("plan", lines(PLANS));
        sheets.put("plan_member", lines(PLAN_MEMBERS));
        sheets.put("claim", lines(CLAIMS));
        return workbook(suffix, sheets);
    }

    @Test
    void csvRecordsConvertToMessages() throws Exception {
        InsuredRegistry.Member member = new MemberSupplier(csv(MEMBERS).getPath()).get();
        assertEquals("M1", member.getId());
        assertEquals("umr-2025", member.getChannelIdsMap().get(2025));
        assertEquals("optum-umr-2026", member.getChannelIdsMap().get(2026));

        // PLAN_CSV stands in for PLANS[1], so the administrators cell is quoted and keeps its
        // comma inside one field.
        PlanSupplier plans = new PlanSupplier(csv(PLANS[0], PLAN_CSV).getPath());
        ClaimAccumulator.Plan plan = plans.get();
        assertEquals(123456, plan.getAccumulatorLimitsMap().get("In_Network_Individual_Deductible"));
        assertEquals(Arrays.asList("OPTUM", "UMR", "BA3", "BA4"), plan.getBenefitAdministratorsList());
        assertEquals(2026, plan.getYear());
        // There is only one data row, so the second get reports the end with null.
        assertNull(plans.get());

        PlanMemberSupplier.PlanMember planMember = new PlanMemberSupplier(csv(PLAN_MEMBERS).getPath()).get();
        assertEquals("P1", planMember.planId);
        assertEquals("umr-2026", planMember.channelId);

        ClaimSupplier claims = new ClaimSupplier(csv(CLAIMS).getPath());
        // One header and one data row give 1, so the header is not counted.
        assertEquals(1, claims.getProgressTotal());
        ClaimAccumulator.Claim claim = claims.get();
        assertEquals(1234, claim.getAmountCents());
        // SimpleDateFormat reads the date as midnight in the default time zone, and dividing its
        // milliseconds by 1000 gives the seconds the claim is expected to hold.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-15").getTime() / 1000, claim.getDateOfService());
        assertEquals("C1", claim.getSourceClaimId());
    }

    @Test
    void workbooksReadLikeCsvByExtensionOrPrefix() throws Exception {
        // These reference messages come from CSV; equals on the workbook results then demands
        // every field match.
        ClaimAccumulator.Claim claim = new ClaimSupplier(csv(CLAIMS).getPath()).get();
        ClaimAccumulator.Plan plan = new PlanSupplier(csv(PLANS[0], PLAN_CSV).getPath()).get();
        InsuredRegistry.Member member = new MemberSupplier(csv(MEMBERS).getPath()).get();
        for (String suffix : new String[]{".xlsx", ".ods"}) {
            String path = book(suffix).getPath();
            String prefix = suffix.equals(".ods") ? "ods://" : "xls://";
            assertEquals(claim, new ClaimSupplier(path).get(), suffix);
            assertEquals(plan, new PlanSupplier(prefix + path).get(), suffix);
            // The sheet name goes between the type prefix and the path.
            assertEquals(member, new MemberSupplier(prefix + "member@" + path).get(), suffix);
            // sheet@path picks the sheet whatever the supplier's own
            assertEquals("P1", new PlanMemberSupplier("plan_member@" + path).get().planId, suffix);
        }
        assertEquals(claim, new ClaimSupplier("csv://" + csv(CLAIMS).getPath()).get());
    }

    @Test
    void workbookBlankCellsReadEmptyBlankRowsAreSkippedAndReadingLeavesTheFile() throws Exception {
        // Row M1 has a blank 2025 cell, and an empty line sits between the two data rows.
        MemberSupplier members = new MemberSupplier(workbook(".xlsx", java.util.Collections.singletonMap("member",
                lines("MEMBER_ID,2025,2026", "M1,,optum-umr-2026", "", "M2,umr-2025,umr-2026"))).getPath());
        InsuredRegistry.Member m1 = members.get();
        // The blank cell is expected as an empty string under its year rather than as a missing
        // key.
        assertEquals("", m1.getChannelIdsMap().get(2025));
        assertEquals("optum-umr-2026", m1.getChannelIdsMap().get(2026));
        // The empty line is skipped, so the second get already gives M2.
        assertEquals("umr-2025", members.get().getChannelIdsMap().get(2025));
        assertNull(members.get());

        File book = book(".xlsx");
        long modified = book.lastModified();
        // Waiting 50 ms means any write during the read would leave a later modification time.
        Thread.sleep(50);
        // try-with-resources closes the source before the modification time is compared.
        try (ClaimDataSource source = new ClaimDataSource("claim@" + book.getPath())) {
            assertEquals(1234, source.fetch().amount);
        }
        assertEquals(modified, book.lastModified());
    }

    @Test
    void unknownFileTypesAreRefused() {
        assertEquals("Unable to determine file type",
                assertThrows(RuntimeException.class, () -> new ClaimSupplier("claims.txt")).getMessage());
        assertEquals("Unknown type txt",
                assertThrows(RuntimeException.class, () -> new ClaimSupplier("txt://claims.txt")).getMessage());
    }
}
