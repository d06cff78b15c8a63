package com.google.instrumentation.stats;

import com.google.common.base.Preconditions;
import com.google.instrumentation.common.NonThrowingCloseable;

import java.io.IOException;
import java.io.InputStream;

/**
 * {@link StatsContextFactory} is responsible for generating the {@link StatsContext} that are used
 * to access the {@code tags} in a context.
 */
public abstract class StatsContextFactory {

    /** See {@link StatsContext#deserialize(InputStream)}. */
    public abstract StatsContext deserialize(InputStream input) throws IOException;

    /**
     * Returns the {@link StatsContext} that represents the default value of {@code tags} when a user
     * does not explicitly set the value.
     */
    public abstract StatsContext getDefault();

    /**
     * Returns the {@link StatsContext} associated with the {@code io.grpc.Context#current()}
     * Context}.
     *
     * <p>If no {@code StatsContext} is associated with the current Context then the {@code
     * StatsContext} returned by {@link #getDefault()} is returned.
     *
     * @return The {@code StatsContext} associated with the current context.
     */
    public final StatsContext getCurrentStatsContext() {
        StatsContext cs = ContextUtils.getCurrentStatsContext();
        return cs != null ? cs : getDefault();
    }

    /**
     * Sets the {@link StatsContext} as the value related to the {@code
     * io.grpc.Context#current()} Context.
     *
     * <p>For example: <pre>{@code
     *
     *   private void work() {
     *     // Before attempting is important to know what was the current activeStatsContext at the
     *     // time this method performed the work.
     *     StatsContext origStatsContext = statsContextFactory.getCurrentStatsContext();
     *     Context toWork = Context.current().withValue(KEY, VALUE);
     *
     *     toWork.run({
     *          // Methods free to get the value just like it would be in any other code.
     *          StatsContext toUse = statsContextFactory.getCurrentStatsContext();
     *          use(toUse);  // Here "current" is different from orig.
     *     });
     *
     *     // When this point is reached the "current" is automatically restored.
     *     StatsContext latest = statsContextFactory.getCurrentStatsContext();
     *     assert(latest == orig);
     *   }
     *
     * }</pre>
     *
     * @param statsContext the value to be set as current.
     */
    public final NonThrowingCloseable withStatsContext(StatsContext statsContext) {
        return ContextUtils.withStatsContext(Preconditions.checkNotNull(statsContext, "statsContext"));
    }
}
