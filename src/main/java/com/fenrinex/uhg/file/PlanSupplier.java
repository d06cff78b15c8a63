/*
 * Reads each "plan" row into a ClaimAccumulator.Plan, copying identity fields, turning deductible
 * columns into cent limits and splitting the benefit administrator cell into a repeated field.
 */
package com.fenrinex.uhg.file;

import com.fenrinex.uhg.fabric.proto.ClaimAccumulator;
import com.fenrinex.uhg.file.impl.DataSource;
import com.fenrinex.uhg.file.impl.DataSupplier;

import java.math.MathContext;
import java.util.Arrays;
import java.util.List;

public class PlanSupplier extends DataSupplier<ClaimAccumulator.Plan> {

    enum Column {
        CHANNEL, PLAN_ID, PLAN_YEAR, In_Network_Individual_Deductible, BENEFIT_ADMINISTRATORS, SPONSOR
    }

    public PlanSupplier(String fileName) throws Exception {
        super(fileName, "plan");
    }

    @Override
    protected ClaimAccumulator.Plan convert(DataSource.Record record) {
        ClaimAccumulator.Plan.Builder builder = ClaimAccumulator.Plan.newBuilder()
                .setChannelId(record.getString(Column.CHANNEL))
                .setId(record.getString(Column.PLAN_ID))
                .setYear(record.getInteger(Column.PLAN_YEAR))
                .setSponsor(record.getString(Column.SPONSOR))
                ;
        // Each listed column becomes a limit keyed by its constant's name, e.g.
        // "In_Network_Individual_Deductible".
        List<Column> limits = Arrays.asList(
                Column.In_Network_Individual_Deductible
        );
        for (Column column : limits) {
            // Same cents conversion as claims: 1500 gives 150000, and a nonzero third decimal
            // makes intValueExact throw ArithmeticException.
            int limit = record.getBigDecimal(column)
                    .scaleByPowerOfTen(2).round(MathContext.DECIMAL64).intValueExact();
            builder.putAccumulatorLimits(column.name(), limit);
        }
        String benefitAdministrators = record.getString(Column.BENEFIT_ADMINISTRATORS);
        // Comma, colon and semicolon all separate names; "A,B;C" gives three entries, surrounding
        // spaces are kept, and trailing empty pieces are dropped.
        String[] strings = benefitAdministrators.split("[,:;]");
        for(String ba:strings)
            builder.addBenefitAdministrators(ba);
        return builder.build();
    }
}
