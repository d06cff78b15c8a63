/*
 * Unit checks of three helpers that need no network: channel names built from a list of names and
 * a year, typed lookups in YamlConfig, and how a StatsContextFactory swaps its current context
 * within a scope.
 */
package com.fenrinex.uhg;

import com.fenrinex.YamlConfig;
import com.fenrinex.uhg.tools.ChannelNameHelper;
import com.google.instrumentation.common.NonThrowingCloseable;
import com.google.instrumentation.stats.MeasurementMap;
import com.google.instrumentation.stats.StatsContext;
import com.google.instrumentation.stats.StatsContextFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LibraryTest {

    @Test
    void channelNames() throws Exception {
        // The simple name lists the names in alphabetical order, whatever the input order,
        // followed by the year, all joined by dashes.
        assertEquals("OPTUM-UMR-2026", ChannelNameHelper.getSimpleChannelName(new ArrayList<>(Arrays.asList("UMR", "OPTUM")), 2026));
        // The hashed name is the Base64 text of a SHA-256 digest over the year followed by the
        // names in list order, with no separators.
        String hashed = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("2026UMROPTUM".getBytes()));
        assertEquals(hashed, ChannelNameHelper.getChannelName(Arrays.asList("UMR", "OPTUM"), 2026));
    }

    @Test
    void yamlConfigValues() throws Exception {
        YamlConfig config = new YamlConfig(new StringReader("org:\n  port: 7051\n  tls: true\nPATH: from-yaml\n"));
        assertEquals(Integer.valueOf(7051), config.getValue(Integer.class, "/org/port", 0));
        // "tls" has no leading slash and still finds the value nested under org.
        assertEquals(Boolean.TRUE, config.getValue(Boolean.class, "tls", false));
        assertEquals("missing", config.getValue(String.class, "/org/name", "missing"));
        // an environment variable of the same name comes first
        assertEquals(System.getenv("PATH"), config.getValue(String.class, "PATH", null));
        // Asking for a Long where the YAML holds an integer raises InternalError rather than
        // converting the value.
        assertThrows(InternalError.class, () -> config.getValue(Long.class, "/org/port", 0L));
        // A null reader gives an empty config, so every lookup falls back to its default.
        assertEquals("none", new YamlConfig(null).getValue(String.class, "/org/port", "none"));
    }

    /**
     * Minimal StatsContext whose methods do nothing useful; the test only compares instances by
     * identity.
     */
    static class Context extends StatsContext {
        @Override
        public Builder builder() {
            return null;
        }

        @Override
        public StatsContext record(MeasurementMap measurements) {
            return this;
        }

        @Override
        public void serialize(OutputStream output) {
        }
    }

    @Test
    void statsContextForAScope() {
        StatsContext defaultContext = new Context();
        StatsContextFactory factory = new StatsContextFactory() {
            @Override
            public StatsContext deserialize(InputStream input) {
                return null;
            }

            @Override
            public StatsContext getDefault() {
                return defaultContext;
            }
        };
        assertSame(defaultContext, factory.getCurrentStatsContext());
        StatsContext scoped = new Context();
        try (NonThrowingCloseable scope = factory.withStatsContext(scoped)) {
            assertSame(scoped, factory.getCurrentStatsContext());
        }
        // Leaving the try block closes the scope and puts the default context back.
        assertSame(defaultContext, factory.getCurrentStatsContext());
        assertThrows(NullPointerException.class, () -> factory.withStatsContext(null));
    }
}
