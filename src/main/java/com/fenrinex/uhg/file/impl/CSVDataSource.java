/*
 * Reads a UTF-8 CSV file whose first row names the columns, exposing one row at a time: next
 * advances the parser's iterator into the current record, and getRecord wraps that record for
 * typed access by header name or position. Header names are held case-insensitively, and the row
 * total comes from a second full pass over the file at construction.
 */
package com.fenrinex.uhg.file.impl;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CSVDataSource extends DataSource {

    /**
     * Each wrapper reads from the CSVRecord it was built with, so one taken before a later next
     * keeps its own row.
     */
    private class _CSVRecord implements Record {

        final CSVRecord record;

        _CSVRecord(CSVRecord record) {
            this.record = record;
        }

        @Override
        public String getString(Enum column) {
            // A constant with no matching header gives a null index, and unboxing it throws
            // NullPointerException.
            return getCellAsString(record, getNameIndex(column));
        }

        @Override
        public Date getDate(Enum column) {
            return getCellAsDate(record, getNameIndex(column));
        }

        @Override
        public BigDecimal getBigDecimal(Enum column) {
            return getCellAsBigDecimal(record, getNameIndex(column));
        }

        @Override
        public int getInteger(Enum column) {
            return getCellAsInteger(record, getNameIndex(column));
        }

        @Override
        public String getString(int index) {
            return getCellAsString(record, index);
        }

        @Override
        public Date getDate(int index) {
            return getCellAsDate(record, index);
        }

        @Override
        public BigDecimal getBigDecimal(int index) {
            return getCellAsBigDecimal(record, index);
        }

        @Override
        public int getInteger(int index) {
            return Integer.valueOf(record.get(index));
        }
    }


    private final CSVParser parser;
    private final Iterator<CSVRecord> iterator;

    /**
     * Null until the first successful next, so getRecord and getProgressCount need that call
     * first.
     */
    private CSVRecord record;

    /**
     * Case-insensitive keys let the constant MEMBER_ID match a header written member_id.
     */
    private final Map<String, Integer> headerMap = new TreeMap<>(String::compareToIgnoreCase);
    final long total;

    public CSVDataSource(String path) throws IOException {
        File file = new File(path);
        // withHeader takes the first row as column names instead of data.
        parser = CSVParser.parse(file, StandardCharsets.UTF_8, CSVFormat.EXCEL.withHeader());
        headerMap.putAll(parser.getHeaderMap());
        iterator = parser.iterator();
        record = null;
        total = countLines(file);
    }

    @Override
    public Map<String, Integer> getHeaderMap() {
        return headerMap;
    }

    @Override
    public Record getRecord() {
        return new _CSVRecord(record);
    }

    @Override
    public boolean next() {
        if (iterator.hasNext() == false)
            return false;
        record = iterator.next();
        return true;
    }

    @Override
    public long getProgressTotal() {
        return total;
    }

    @Override
    public long getProgressCount() {
        // Count and total both come from getRecordNumber under the same format, so the count
        // equals the total at the last row.
        return record.getRecordNumber();
    }

    /**
     * ------------------------------------------------------------------------
     *  Access to the record columns via column Enum or index
     */

    private Integer getNameIndex(Enum e) {
        return headerMap.get(e.name());
    }

    private static String getCellAsString(CSVRecord record, int column) {
        return record.get(column);
    }

    private static Date getCellAsDate(CSVRecord record, int column) {
        String s = record.get(column);
        try {
            // Parsed as midnight in the JVM default time zone, which therefore shifts the epoch
            // seconds computed from it.
            return new SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (ParseException e1) {
            throw new RuntimeException("Unable to parse date: " + s);
        }

    }

    private static BigDecimal getCellAsBigDecimal(CSVRecord record, int column) {
        String s = record.get(column);
        // Non-numeric or empty text throws NumberFormatException.
        return new BigDecimal(s);
    }

    private static Integer getCellAsInteger(CSVRecord record, int column) {
        String s = record.get(column);
        return Integer.valueOf(s);
    }

    /**
     * Keeps the number of the last record read, so a file with only a header yields 0.
     */
    static long countLines(File file) throws IOException {
        CSVParser parser = CSVParser.parse(file, StandardCharsets.UTF_8, CSVFormat.EXCEL.withHeader());
        long total = 0;
        for (CSVRecord rec : parser)
            total = rec.getRecordNumber();
        return total;
    }


}
