/*
 * Reads each "plan_member" row into a PlanMember holding its member, plan and channel identifiers
 * as strings, one row per DataSupplier.get call.
 */
package com.fenrinex.uhg.file;

import com.fenrinex.uhg.file.impl.DataSource;
import com.fenrinex.uhg.file.impl.DataSupplier;

public class PlanMemberSupplier extends DataSupplier<PlanMemberSupplier.PlanMember> {

    /**
     * As a non-static inner class, each PlanMember needs an enclosing supplier, which convert
     * supplies implicitly.
     */
    public class PlanMember {
        public final String memberId;
        public final String planId;
        public final String channelId;

        public PlanMember(String memberId, String planId, String channelId) {
            this.memberId = memberId;
            this.planId = planId;
            this.channelId = channelId;
        }
    }

    enum Column {
        MEMBER_ID, PLAN_ID, CHANNEL
    }

    public PlanMemberSupplier(String fileName) throws Exception {
        super(fileName,"plan_member");
    }

    @Override
    protected PlanMember convert(DataSource.Record record) {
        String memberId = record.getString(Column.MEMBER_ID);
        String planId = record.getString(Column.PLAN_ID);
        // The CHANNEL column fills channelId.
        String channelId = record.getString(Column.CHANNEL);
        return new PlanMember(memberId, planId, channelId);
    }
}
