package com.fenrinex.devnet;

import java.io.File;
import java.nio.file.Files;

import org.hyperledger.fabric.protos.common.Common.ChannelHeader;
import org.hyperledger.fabric.protos.common.Common.Envelope;
import org.hyperledger.fabric.protos.common.Common.Header;
import org.hyperledger.fabric.protos.common.Common.HeaderType;
import org.hyperledger.fabric.protos.common.Common.Payload;
import org.hyperledger.fabric.protos.common.Configtx.ConfigGroup;
import org.hyperledger.fabric.protos.common.Configtx.ConfigUpdate;
import org.hyperledger.fabric.protos.common.Configtx.ConfigUpdateEnvelope;

/**
 * Stand-in for Fabric's configtxgen (part of the Fabric devnet stand-in): writes a channel's creation
 * transaction, a CONFIG_UPDATE whose write set names the channel's organization.
 * Usage: Configtxgen OUTPUT_FILE CHANNEL [MSP_ID]
 */
public class Configtxgen {

    public static void main(String[] args) throws Exception {
        String channel = args[1];
        String mspId = args.length > 2 ? args[2] : Devnet.MSP_ID;
        // The write set holds only the organization groups under Application, with no read set and
        // no Consortium value, unlike the channel creation transaction that configtxgen writes.
        ConfigUpdate update = ConfigUpdate.newBuilder().setChannelId(channel)
                .setWriteSet(ConfigGroup.newBuilder().putGroups("Application", ConfigGroup.newBuilder()
                        .putGroups(mspId, ConfigGroup.getDefaultInstance()).build()))
                .build();
        Payload payload = Payload.newBuilder()
                .setHeader(Header.newBuilder().setChannelHeader(ChannelHeader.newBuilder()
                        .setType(HeaderType.CONFIG_UPDATE_VALUE).setChannelId(channel).build().toByteString()))
                .setData(ConfigUpdateEnvelope.newBuilder().setConfigUpdate(update.toByteString()).build().toByteString())
                .build();
        Files.write(new File(args[0]).toPath(), Envelope.newBuilder().setPayload(payload.toByteString()).build().toByteArray());
    }
}
