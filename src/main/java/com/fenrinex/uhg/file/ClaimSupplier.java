/*
 * Turns each row of the "claim" sheet into a ClaimAccumulator.Claim; DataSupplier opens the file
 * and steps through rows, and convert reads the named columns from the current record.
 */
package com.fenrinex.uhg.file;

import com.fenrinex.uhg.fabric.proto.ClaimAccumulator;
import com.fenrinex.uhg.file.impl.DataSource;
import com.fenrinex.uhg.file.impl.DataSupplier;

import java.math.MathContext;

public class ClaimSupplier extends DataSupplier<ClaimAccumulator.Claim> {

    enum Column {
        PLAN_SPONSOR, MEMBER_ID, PLAN_YEAR, ACCUMULATOR_ID, DATE_OF_SERVICE, ADDED_AMOUNT, SOURCE_SYSTEM, SOURCE_CLAIM_ID
    }

    public ClaimSupplier(String fileName) throws Exception {
        super(fileName, "claim");
    }

    @Override
    protected ClaimAccumulator.Claim convert(DataSource.Record record) {
        // Milliseconds since the epoch, divided down to whole seconds.
        long dateOfService = record.getDate(Column.DATE_OF_SERVICE).getTime() / 1000;
        // Moves the point two places to get cents: 12.34 gives 1234, but 12.345 gives 1234.5,
        // which DECIMAL64 rounding (16 significant digits) keeps, so intValueExact throws
        // ArithmeticException.
        int amount = record.getBigDecimal(Column.ADDED_AMOUNT).scaleByPowerOfTen(2).round(MathContext.DECIMAL64).intValueExact();
        ClaimAccumulator.Claim.Builder builder = ClaimAccumulator.Claim.newBuilder()
                .setAccumulatorId(record.getString(Column.ACCUMULATOR_ID))
                .setSourceClaimId(record.getString(Column.SOURCE_CLAIM_ID))
                .setSourceSystem(record.getString(Column.SOURCE_SYSTEM))
                .setDateOfService(dateOfService)
                .setAmountCents(amount)
                .setMemberId(record.getString(Column.MEMBER_ID))
                .setPlanSponsor(record.getString(Column.PLAN_SPONSOR))
                .setPlanYear(record.getInteger(Column.PLAN_YEAR))
                ;
        return builder.build();
    }
}
