/*
 * Calls the accumulator service over HttpURLConnection, opening a new connection for every call.
 * addClaim needs the AccumulatorState that getAccumulator returned for the same ID, because it
 * sends that state back with the claim. Any reply other than HTTP 200, or a JSON reply whose
 * success flag is not true, becomes an IOException. ID, Claim and AccumulatorState are plain
 * holders that RESTLoader passes between the two calls.
 */
package com.fenrinex.uhg.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Client of the accumulator REST API (ScenarioController).
 */
public class RESTClient {

    /**
     * Key of one accumulator. equals and hashCode cover all three fields and accept null ids, so
     * an ID can serve as a map or set key.
     */
    public static class ID {
        public final String memberId;
        public final String accumulatorId;
        public final int year;

        public ID(String memberId, String accumulatorId, int year) {
            this.memberId = memberId;
            this.accumulatorId = accumulatorId;
            this.year = year;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ID)) return false;
            ID id = (ID) o;
            return year == id.year && Objects.equals(memberId, id.memberId) && Objects.equals(accumulatorId, id.accumulatorId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(memberId, accumulatorId, year);
        }
    }

    public static class Claim {
        public final ID id;
        public final int amount;
        public final Date dateOfService;
        public final String planSponsor;
        public final String sourceSystem;
        public final String sourceClaimId;

        public Claim(String memberId, String accumulatorId, int year, int amount, Date dateOfService,
                     String planSponsor, String sourceSystem, String sourceClaimId) {
            this.id = new ID(memberId, accumulatorId, year);
            this.amount = amount;
            this.dateOfService = dateOfService;
            this.planSponsor = planSponsor;
            this.sourceSystem = sourceSystem;
            this.sourceClaimId = sourceClaimId;
        }

        /**
         * Placeholder with every field null or 0. Passing it to addClaim throws
         * NullPointerException at dateOfService.getTime.
         */
        public static Claim emptyClaim() {
            return new Claim(null, null, 0, 0, null, null, null, null);
        }

        @Override
        public String toString() {
            // Leaves out the date and source fields; emptyClaim prints member=null, acc=null,
            // year=0, amount=0.
            return String.format("member=%s, acc=%s, year=%s, amount=%s", id.memberId, id.accumulatorId, id.year, amount);
        }
    }

    /**
     * state is the text the server returned with the accumulator; addClaim sends it back
     * unchanged.
     */
    public static class AccumulatorState {
        public final int value;
        public final String state;

        AccumulatorState(int value, String state) {
            this.value = value;
            this.state = state;
        }
    }

    private final String serverAddress;

    public RESTClient(String serverAddress) {
        // Only one trailing slash is removed, so paths that begin with / do not produce a double
        // slash.
        this.serverAddress = serverAddress.endsWith("/") ? serverAddress.substring(0, serverAddress.length() - 1) : serverAddress;
    }

    public AccumulatorState getAccumulator(ID id) throws IOException {
        // The id parts go into the path without URL encoding, so an id containing /, ? or a space
        // changes the request path.
        JSONObject result = call("GET", String.format("/api/members/%s/%s/%s", id.memberId, id.accumulatorId, id.year), null);
        // getInt throws a JSONException rather than an IOException when currentValue is missing or
        // not a number. optString gives an empty string when state is absent.
        return new AccumulatorState(result.getInt("currentValue"), result.optString("state"));
    }

    public JSONObject addClaim(Claim claim, AccumulatorState oldState, String sourceSystem) throws IOException {
        JSONObject body = new JSONObject();
        body.put("memberId", claim.id.memberId);
        body.put("accumulatorId", claim.id.accumulatorId);
        // Every number is sent as a string.
        body.put("year", String.valueOf(claim.id.year));
        body.put("amount", String.valueOf(claim.amount));
        // The date is sent as whole Unix seconds, with milliseconds cut off, e.g. 1500 ms after
        // the epoch gives 1.
        body.put("dateOfService", String.valueOf(claim.dateOfService.getTime() / 1000));
        body.put("state", oldState.state);
        // A non-null sourceSystem argument overrides the claim's own value.
        body.put("sourceSystem", sourceSystem != null ? sourceSystem : claim.sourceSystem);
        body.put("sourceClaimId", claim.sourceClaimId);
        return call("POST", "/api/transaction", body);
    }

    /**
     * Writes the optional JSON body, then requires HTTP 200 and a true success flag before
     * returning the parsed reply. The finally block disconnects on success and on every failure.
     */
    private JSONObject call(String method, String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverAddress + path).openConnection();
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                // setDoOutput must be set before getOutputStream, and the body must be fully
                // written before getResponseCode sends the request.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // A non-200 status throws before the body is read, so the server's own text is not in
            // the exception message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(String.format("%s %s: HTTP %s", method, path, code));
            }
            JSONObject result;
            try (InputStream in = connection.getInputStream()) {
                result = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            }
            // optBoolean gives false when the key is absent, so a 200 reply without success counts
            // as a failure.
            if (!result.optBoolean("success")) {
                throw new IOException(String.format("%s %s: %s", method, path, result.optString("message")));
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }
}
