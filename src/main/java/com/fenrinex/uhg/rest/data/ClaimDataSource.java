/*
 * Reads claim rows from a spreadsheet and turns each row into a RESTClient.Claim. The constructor
 * opens the file. Callers then call fetch repeatedly, one row per call, until it returns null.
 * Progress counts pass through from the file, and close releases it, so try-with-resources suits
 * this class.
 */
package com.fenrinex.uhg.rest.data;

import com.fenrinex.uhg.file.impl.DataSource;
import com.fenrinex.uhg.file.impl.XLSXDataSource;
import com.fenrinex.uhg.rest.RESTClient;

import java.io.IOException;
import java.util.Date;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class ClaimDataSource implements AutoCloseable {

    private final XLSXDataSource file;

    /**
     * XLS column headers
     */
    enum Column {
        MEMBER_ID,
        ACCUMULATOR_ID,
        PLAN_YEAR,
        DATE_OF_SERVICE,
        PLAN_SPONSOR,
        SOURCE_CLAIM_ID,
        SOURCE_SYSTEM,
        ADDED_AMOUNT
    }

    public ClaimDataSource(String fileName) throws IOException, InvalidFormatException {
        this.file = openXLSFile(fileName);
    }

    /*
     * Open XLS file; a name of the form "sheet@path" selects a sheet
     */
    private static XLSXDataSource openXLSFile(String fileName) throws IOException, InvalidFormatException {
        String sheetName = null;
        String filePath;
        if(fileName.contains("@")) {
            String[] strings = fileName.split("[@]");
            sheetName = strings[0];
            filePath = strings[1];
        } else {
            filePath = fileName;
        }
        return new XLSXDataSource(filePath, sheetName);
    }

    /**
     * read next record from XLS file
     * @return claim can be added to accumulator
     */
    public RESTClient.Claim fetch() {
        if (file.next()) {
                DataSource.Record record = file.getRecord();

                String memberId = record.getString(Column.MEMBER_ID);
                String accumulatorId = record.getString(Column.ACCUMULATOR_ID);
                int year = record.getInteger(Column.PLAN_YEAR);
                // Converts the amount to hundredths, so 12.34 becomes 1234; intValueExact throws
                // ArithmeticException for values such as 12.345 or values outside int range.
                int amount = record.getBigDecimal(Column.ADDED_AMOUNT).scaleByPowerOfTen(2).intValueExact();
                Date dateOfService = record.getDate(Column.DATE_OF_SERVICE);
                String planSponsor = record.getString(Column.PLAN_SPONSOR);
                String sourceClaimId = record.getString(Column.SOURCE_CLAIM_ID);
                String sourceSystem = record.getString(Column.SOURCE_SYSTEM);

                // The constructor takes sourceSystem before sourceClaimId, the reverse of the
                // order they are read.
                return new RESTClient.Claim(memberId, accumulatorId, year, amount, dateOfService,
                        planSponsor, sourceSystem, sourceClaimId);
        }
        // Null marks the end of the rows.
        return null;
    }

    public long getProgressCount() {
        return file.getProgressCount();
    }

    public long getProgressTotal() {
        return file.getProgressTotal();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

}
