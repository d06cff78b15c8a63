/*
 * Single-method callback taking a method string, completed and total counts, and an average in
 * milliseconds.
 */
package com.fenrinex.uhg.loader;

@FunctionalInterface
public interface ProgressCallback {
    void onProgress(String method, long completed, long total, long averageMillis);
}
