/*
 * Adapts a DataSource into a Supplier: each get advances one row and hands it to the subclass
 * convert, returning null once rows run out, while progress calls pass straight through to the
 * source.
 */
package com.fenrinex.uhg.file.impl;

import java.util.Map;
import java.util.function.Supplier;

public abstract class DataSupplier<T> implements Supplier<T> {
    private final String sheetName;
    private final DataSource dataSource;

    public DataSupplier(String fileName, String sheetName) throws Exception {
        this.sheetName = sheetName;
        dataSource = DataSource.openDataSource(fileName, sheetName);
    }

    protected abstract T convert(DataSource.Record record);

    @Override
    public T get() {
        if (dataSource.next() == false)
            return null;
        return convert(dataSource.getRecord());
    }

    public Map<String, Integer> getHeaderMap() {
        return dataSource.getHeaderMap();
    }

    public long getProgressTotal() {
        return dataSource.getProgressTotal();
    }

    public long getProgressCount() {
        return dataSource.getProgressCount();
    }
}
