/*
 * Reads the rows of one sheet in an Excel workbook with Apache POI and serves them as DataSource
 * records. The constructor opens the file read-only, picks the named sheet or, when the name is
 * null, the first one. It takes the first existing row as the header and maps its cell texts to
 * column indexes. next() moves currRow to the next existing row, and getRecord() wraps it in an
 * _XLSXRecord. close() releases the workbook.
 */
package com.fenrinex.uhg.file.impl;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class XLSXDataSource extends DataSource implements AutoCloseable {

    /**
     * The enum getters resolve the column through getCellIndex and then delegate to the index
     * getters.
     */
    private class _XLSXRecord implements Record {

        private final Row currRow;

        _XLSXRecord(Row currRow) {
            this.currRow = currRow;
        }

        @Override
        public String getString(int column) {
            return getCellAsText(currRow, column);
        }

        @Override
        public Date getDate(int column) {
            return getCellAsDate(currRow, column);
        }

        @Override
        public BigDecimal getBigDecimal(int column) {
            return getCellAsBigDecimal(currRow, column);
        }

        @Override
        public int getInteger(int column) {
            return getCellAsInteger(currRow, column);
        }

        @Override
        public String getString(Enum e) {
            return getString(getCellIndex(e));
        }

        @Override
        public Date getDate(Enum e) {
            return getDate(getCellIndex(e));
        }

        @Override
        public BigDecimal getBigDecimal(Enum e) {
            return getBigDecimal(getCellIndex(e));
        }

        @Override
        public int getInteger(Enum e) {
            return getInteger(getCellIndex(e));
        }
    }

    /**
     * Renders non-string cells as text for getStringValue, such as formatted numbers or an empty
     * string for a blank cell.
     */
    private final DataFormatter df = new DataFormatter();
    private final Workbook workBook;
    private final Map<String, Integer> headerMap = new TreeMap<>(String::compareToIgnoreCase);
    private final Sheet sheet;
    private int currRowIndex;
    private Row currRow;

    public XLSXDataSource(String pathName, String sheetName) throws IOException, InvalidFormatException {
        File file = new File(pathName);
        // The arguments give no password and read-only access.
        workBook = WorkbookFactory.create(file, null, true);
        if(sheetName == null)
            sheet = workBook.getSheetAt(0);
        else
            sheet = workBook.getSheet(sheetName);
        // Leading empty rows are skipped, so the header is the first row that exists, which may
        // come after row 0.
        currRowIndex = sheet.getFirstRowNum();
        Row row = sheet.getRow(currRowIndex++);
        // getLastCellNum is one past the last cell index, so the loop covers every header cell.
        // Missing cells read as "", so the key "" maps to the last such column.
        for (int j = 0; j < row.getLastCellNum(); j++) {
            String content = getCellAsText(row, j);
            headerMap.put(content, j);
        }
        // getRecord() before the first next() wraps a null row.
        currRow = null;
    }

    @Override
    public void close() throws IOException {
        workBook.close();
        currRow = null;
        currRowIndex = 0;
    }

    @Override
    public Record getRecord() {
        // The result is meaningful only after next() has returned true.
        return new _XLSXRecord(currRow);
    }

    @Override
    public Map<String, Integer> getHeaderMap() {
        return headerMap;
    }

    @Override
    public boolean next() {
        // a blank row has no Row object: skip it
        do {
            // getLastRowNum is the index of the last row and is inclusive.
            if (currRowIndex > sheet.getLastRowNum())
                return false;
            currRow = sheet.getRow(currRowIndex++);
        } while (currRow == null);
        return true;
    }

    @Override
    public long getProgressTotal() {
        // The header row is excluded, and skipped blank rows are still counted. With rows 0 to 10
        // this reports 10.
        return sheet.getLastRowNum() - sheet.getFirstRowNum();
    }

    @Override
    public long getProgressCount() {
        // Gives the sheet index of the row last read. With the header at row 0, it reads 1 after
        // the first next().
        return currRowIndex - 1;
    }

    /**
     * ------------------------------------------------------------------------
     * Access to the record columns via column Enum or index
     *
     */

    private int getCellIndex(Enum e) {
        Integer index = headerMap.get(e.name());
        if (index == null)
            throw new RuntimeException("Undefined source column: " + e.name());
        return index;
    }

    public CellType getCellType(Cell cell) {
        // A formula cell is classed by the type of its cached result, so a formula whose result is
        // text is read with getStringCellValue.
        CellType cellTypeEnum = cell.getCellTypeEnum();
        if(cellTypeEnum == CellType.FORMULA)
            cellTypeEnum = cell.getCachedFormulaResultTypeEnum();
        return cellTypeEnum;
    }

    public String getStringValue(Cell cell) {
        switch (getCellType(cell)) {
            case STRING:
                return cell.getStringCellValue();
            default:
                return df.formatCellValue(cell);
        }
    }

    private String getCellAsText(Row row, Integer column) {
        // CREATE_NULL_AS_BLANK lets text access treat a missing cell as blank. The date and number
        // getters below call getCell without this policy.
        Cell cell = row.getCell(column, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
        return getStringValue(cell);
    }

    private Date getCellAsDate(Row row, Integer column) {
        Cell cell = row.getCell(column);
        // POI reads the cell's numeric value as a date.
        return cell.getDateCellValue();
    }

    private static Integer getCellAsInteger(Row row, Integer column) {
        Cell cell = row.getCell(column);
        // The cast truncates toward zero: 7.8 gives 7.
        return (int) cell.getNumericCellValue();
    }

    private BigDecimal getCellAsBigDecimal(Row row, Integer column) {
        Cell cell = row.getCell(column);
        // The double is rounded to 16 significant digits by MathContext.DECIMAL64.
        return new BigDecimal(cell.getNumericCellValue(), MathContext.DECIMAL64);
    }

}
