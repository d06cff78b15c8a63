/*
 * Turns each data row into an InsuredRegistry.Member protobuf. The member id is read from the
 * column headed MEMBER_ID. Every column from index 1 onward is added as a channel entry, keyed by
 * its header parsed as a year number.
 */
package com.fenrinex.uhg.file;

import com.fenrinex.uhg.fabric.proto.InsuredRegistry;
import com.fenrinex.uhg.file.impl.DataSource;
import com.fenrinex.uhg.file.impl.DataSupplier;

import java.util.Map;

public class MemberSupplier extends DataSupplier<InsuredRegistry.Member> {

    enum Column {
        MEMBER_ID, CHANNEL
    }

    public MemberSupplier(String fileName) throws Exception {
        super(fileName,"member");
    }

    @Override
    protected InsuredRegistry.Member convert(DataSource.Record record) {
        InsuredRegistry.Member.Builder builder = InsuredRegistry.Member.newBuilder();
        Map<String, Integer> headerMap = getHeaderMap();
        builder.setId(record.getString(Column.MEMBER_ID));
        // columns from CHANNEL onward are headed by plan years
        for (Map.Entry<String, Integer> e : headerMap.entrySet()) {
            String columnName = e.getKey();
            int columnIndex = e.getValue();
            // CHANNEL's ordinal is 1, so only column 0 is skipped here, whatever its header says.
            if(columnIndex < Column.CHANNEL.ordinal())
                continue;
            // Every header from index 1 onward must parse as an integer, or Integer.valueOf throws
            // NumberFormatException. For example, header "2021" at index 2 with cell text "A7"
            // adds the entry 2021 → "A7".
            builder.putChannelIds(Integer.valueOf(columnName),  record.getString(columnIndex));
        }
        return builder.build();
    }
}
