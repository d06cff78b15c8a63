/*
 * Test support shared by all test classes: one devnet per JVM, started on first use, and a
 * configure step that runs the network setup through Loader exactly once. It also writes the input
 * files the tests load. These are CSV text files and .xlsx or .ods workbooks with one sheet per
 * map entry, where each entry is a list of comma-separated lines and value picks the cell type of
 * every non-header cell.
 */
package com.fenrinex.uhg;

import com.fenrinex.devnet.Devnet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.odftoolkit.simple.SpreadsheetDocument;
import org.odftoolkit.simple.table.Table;

/**
 * The devnet shared by the tests of one run (network/fabric-devnet.yaml's ports), and the files they load.
 */
public class TestNetwork {
    private static Devnet devnet;
    /**
     * Set only after Loader.main returns, so a failed configuration is retried by the next caller.
     */
    private static boolean configured;

    /**
     * Synchronized, like configure, so concurrent callers cannot create a second devnet.
     */
    public static synchronized void start() throws Exception {
        if (devnet == null) {
            devnet = new Devnet(new File("network/crypto"), 7051, 7050);
        }
    }

    public static synchronized void configure() throws Exception {
        start();
        if (!configured) {
            Loader.main(new String[]{"--network-config"});
            configured = true;
        }
    }

    /**
     * Lines are joined with newlines, with no trailing one, into a fresh temp file.
     */
    public static File csv(String... lines) throws Exception {
        File file = File.createTempFile("data", ".csv");
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Text shaped as yyyy-mm-dd becomes a java.sql.Date, which the Date branches of workbook catch
     * as a java.util.Date. An optionally signed decimal becomes a Double, so "10.00" becomes 10.0
     * and a plan year in a data row becomes a number. Anything else stays text.
     */
    private static Object value(String text) {
        if (text.matches("\\d{4}-\\d\\d-\\d\\d")) {
            return java.sql.Date.valueOf(text);
        }
        return text.matches("-?\\d+(\\.\\d+)?") ? (Object) Double.valueOf(text) : text;
    }

    /**
     * A workbook with one sheet per entry, each a CSV-like list of lines; numbers and dates get typed cells.
     */
    public static File workbook(String suffix, Map<String, List<String>> sheets) throws Exception {
        File file = File.createTempFile("data", suffix);
        if (suffix.equals(".ods")) {
            SpreadsheetDocument document = SpreadsheetDocument.newSpreadsheetDocument();
            // Removes the sheet at index 0 of the new document so that only the named sheets
            // remain.
            document.removeSheet(0);
            for (Map.Entry<String, List<String>> sheet : sheets.entrySet()) {
                // Sized from the row count and the header's column count.
                Table table = Table.newTable(document, sheet.getValue().size(), sheet.getValue().get(0).split(",").length);
                table.setTableName(sheet.getKey());
                for (int r = 0; r < sheet.getValue().size(); r++) {
                    // The -1 limit keeps trailing empty cells, so a row ending in commas still
                    // fills its columns.
                    String[] cells = sheet.getValue().get(r).split(",", -1);
                    for (int c = 0; c < cells.length; c++) {
                        // Header cells always stay text, so a header such as a year keeps its
                        // string form.
                        Object v = r == 0 ? cells[c] : value(cells[c]);
                        org.odftoolkit.simple.table.Cell cell = table.getCellByPosition(c, r);
                        if (v instanceof Double) {
                            cell.setDoubleValue((Double) v);
                        } else if (v instanceof Date) {
                            java.util.Calendar calendar = java.util.Calendar.getInstance();
                            calendar.setTime((Date) v);
                            cell.setDateValue(calendar);
                        } else {
                            cell.setStringValue((String) v);
                        }
                    }
                }
            }
            document.save(file);
        } else {
            try (XSSFWorkbook workbook = new XSSFWorkbook()) {
                CellStyle dateStyle = workbook.createCellStyle();
                // Date cells carry this style; without a date format, POI reads such a cell back
                // as a plain number.
                dateStyle.setDataFormat((short) 14);
                for (Map.Entry<String, List<String>> entry : sheets.entrySet()) {
                    Sheet sheet = workbook.createSheet(entry.getKey());
                    for (int r = 0; r < entry.getValue().size(); r++) {
                        // as Excel writes them, blank rows and cells are left out
                        if (entry.getValue().get(r).isEmpty()) {
                            continue;
                        }
                        // Rows keep their list index even when blank rows before them were
                        // skipped.
                        Row row = sheet.createRow(r);
                        String[] cells = entry.getValue().get(r).split(",", -1);
                        for (int c = 0; c < cells.length; c++) {
                            if (cells[c].isEmpty()) {
                                continue;
                            }
                            Object v = r == 0 ? cells[c] : value(cells[c]);
                            Cell cell = row.createCell(c);
                            if (v instanceof Double) {
                                cell.setCellValue((Double) v);
                            } else if (v instanceof Date) {
                                cell.setCellValue((Date) v);
                                cell.setCellStyle(dateStyle);
                            } else {
                                cell.setCellValue((String) v);
                            }
                        }
                    }
                }
                try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                    workbook.write(out);
                }
            }
        }
        return file;
    }

    public static List<String> lines(String... lines) {
        return Arrays.asList(lines);
    }
}
