package com.fenrinex.uhg.file.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public abstract class DataSource {

    /**
     * Typed access to the current row by column constant or by position.
     */
    public interface Record {
        String getString(Enum column);

        Date getDate(Enum column);

        BigDecimal getBigDecimal(Enum column);

        int getInteger(Enum column);

        String getString(int index);

        Date getDate(int index);

        BigDecimal getBigDecimal(int index);

        int getInteger(int index);
    }

    /**
     * Package-private, so only classes in this package can implement these.
     */
    abstract Record getRecord();
    abstract boolean next();
    abstract Map<String, Integer> getHeaderMap();
    public abstract long getProgressTotal();
    public abstract long getProgressCount();

    public static DataSource openDataSource(String pathName, String sheet) throws Exception {
        {
            String path;
            String type;
            if (pathName.contains("://")) {
                String[] strings = pathName.split("://");
                type = strings[0];
                path = strings[1];
            } else {
                path = pathName;
                // Extension checks are case-sensitive, so "DATA.CSV" reaches the exception below.
                if (pathName.endsWith(".xlsx") || pathName.endsWith(".xls")) {
                    type = "xls";
                } else if (pathName.endsWith(".ods")) {
                    type = "ods";
                } else if (pathName.endsWith(".csv")) {
                    type = "csv";
                } else {
                    throw new RuntimeException("Unable to determine file type");
                }
            }
            switch (type) {
                case "xls": {
                    if (path.contains("@")) {
                        String[] strings = path.split("[@]");
                        sheet = strings[0];
                        path = strings[1];
                    }
                    return new XLSXDataSource(path, sheet);
                }
                case "ods": {
                    if (path.contains("@")) {
                        String[] strings = path.split("[@]");
                        sheet = strings[0];
                        path = strings[1];
                    }
                    return new ODSDataSource(path, sheet);
                }
                case "csv": {
                    // CSV has no sheets, so the sheet name goes unused.
                    return new CSVDataSource(path);
                }
                default:
                    throw new RuntimeException("Unknown type " + type);
            }
        }
    }

}
