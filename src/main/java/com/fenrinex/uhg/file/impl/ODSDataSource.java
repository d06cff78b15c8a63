/*
 * Reads the rows of one sheet in an OpenDocument spreadsheet through the ODF Toolkit Simple API
 * and serves them as DataSource records. The constructor loads the file, finds the sheet, and
 * consumes row 0 as the header, mapping each header text to its column index. Each next() then
 * moves currRow forward by one row. getRecord() wraps that row in a RecordImpl, whose getters read
 * a cell by index or by an enum constant's name looked up in the header map.
 */
package com.fenrinex.uhg.file.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.odftoolkit.simple.SpreadsheetDocument;
import org.odftoolkit.simple.table.Cell;
import org.odftoolkit.simple.table.Row;
import org.odftoolkit.simple.table.Table;

public class ODSDataSource extends DataSource {

    /**
     * Keeps only the row reference and reads cells when a getter is called. The enum getters find
     * the column through getCellIndex.
     */
    private class RecordImpl implements Record {
        final Row row;

        RecordImpl(Row row) {
            this.row = row;
        }

        @Override
        public String getString(Enum e) {
            return getCellAsText(row, getCellIndex(e));
        }

        @Override
        public Date getDate(Enum e) {
            return getCellAsDate(row, getCellIndex(e));
        }

        @Override
        public BigDecimal getBigDecimal(Enum e) {
            return getCellAsBigDecimal(row, getCellIndex(e));
        }

        @Override
        public int getInteger(Enum e) {
            return getCellAsInteger(row, getCellIndex(e));
        }

        @Override
        public String getString(int index) {
            return getCellAsText(row, index);
        }

        @Override
        public Date getDate(int index) {
            return getCellAsDate(row, index);
        }

        @Override
        public BigDecimal getBigDecimal(int index) {
            return getCellAsBigDecimal(row, index);
        }

        @Override
        public int getInteger(int index) {
            return getCellAsInteger(row, index);
        }
    }

    private final Table sheet;
    /**
     * Keys are compared ignoring case, so the constant MEMBER_ID matches a header "member_id".
     * Header texts that repeat keep the index of their last column, because put overwrites.
     */
    private final Map<String, Integer> headerMap = new TreeMap<>(String::compareToIgnoreCase);

    /**
     * Index of the next row that next() will read. It is 1 after the constructor when the sheet
     * has any rows.
     */
    private int currentRowIndex;
    private Row currRow;

    public ODSDataSource(String fileName, String sheetName) throws Exception {
        SpreadsheetDocument workbook = SpreadsheetDocument.loadDocument(fileName);
        sheet = getSheet(workbook, sheetName);
        currentRowIndex = 0;
        Row row;
        // With an empty sheet the header map stays empty, so every enum lookup fails later.
        if (currentRowIndex < sheet.getRowCount()) {
            row = sheet.getRowByIndex(currentRowIndex++);
            for (int j = 0; j < row.getCellCount(); j++) {
                String text = getCellAsText(row, j);
                headerMap.put(text, j);
            }
        }
    }

    @Override
    Record getRecord() {
        // currRow is null before the first next() and after next() has returned false.
        if (currRow == null)
            throw new RuntimeException("No more rows in document");
        return new RecordImpl(currRow);
    }

    @Override
    boolean next() {
        if (currentRowIndex >= sheet.getRowCount()) {
            currRow = null;
            return false;
        }
        currRow = sheet.getRowByIndex(currentRowIndex++);
        return true;
    }

    @Override
    Map<String, Integer> getHeaderMap() {
        return headerMap;
    }

    @Override
    public long getProgressTotal() {
        // The header row is not counted: a sheet with 11 rows reports 10.
        return sheet.getRowCount() - 1;
    }

    @Override
    public long getProgressCount() {
        // Counts the data rows read so far. After the first next(), currentRowIndex is 2, so this
        // returns 1.
        return currentRowIndex - 1;
    }

    /**
     * ------------------------------------------------------------------------
     * Access to the record columns via column Enum or index
     *
     */

    private int getCellIndex(Enum e) {
        // The map's comparator makes this lookup ignore case.
        Integer index = headerMap.get(e.name());
        if (index == null)
            throw new RuntimeException("Undefined source column: " + e.name());
        return index;
    }

    private static String getCellAsText(Row row, Integer column) {
        Cell cell = row.getCellByIndex(column);
        return cell.getStringValue();
    }

    private static Date getCellAsDate(Row row, Integer column) {
        Cell cell = row.getCellByIndex(column);
        // getDateValue returns a Calendar, and getTime converts it to a Date.
        return cell.getDateValue().getTime();
    }

    private static Integer getCellAsInteger(Row row, Integer column) {
        Cell cell = row.getCellByIndex(column);
        // intValue truncates toward zero: 3.9 gives 3 and -3.9 gives -3.
        return cell.getDoubleValue().intValue();
    }

    private static BigDecimal getCellAsBigDecimal(Row row, Integer column) {
        Cell cell = row.getCellByIndex(column);
        // The exact binary value of the double is rounded to 16 significant digits, so 0.1 becomes
        // 0.1000000000000000 rather than its long exact expansion.
        return new BigDecimal(cell.getDoubleValue().doubleValue(), MathContext.DECIMAL64);
    }

    /**
     * ------------------------------------------------------------------------
     * Access to the sheet by name or sheet index
     *
     */

    static Table getSheet(SpreadsheetDocument workbook, String name) {
        Table sheet;
        // An exact name match is tried first. Then every sheet is scanned for a case-insensitive
        // match, and an exception is thrown if none is found.
        if ((sheet = workbook.getSheetByName(name)) != null)
            return sheet;
        for (int j = 0; j < workbook.getSheetCount(); j++) {
            sheet = workbook.getSheetByIndex(j);
            if (sheet.getTableName().equalsIgnoreCase(name))
                return sheet;
        }
        throw new RuntimeException("Unable to find sheet " + name);
    }

}
