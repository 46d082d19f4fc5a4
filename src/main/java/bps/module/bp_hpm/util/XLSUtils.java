/*
 * Readers for single cells of an old-format Excel row. Each turns a missing or unexpected cell
 * into an empty string or null instead of throwing, so importers can scan sheets without checking
 * every cell.
 */
package bps.module.bp_hpm.util;

import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;

public class XLSUtils {
        public static String getStringValue(HSSFRow row, int cellNumber) {
            HSSFCell cell = row.getCell(cellNumber);
            if (cell == null)  return "";

            if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
                double val = cell.getNumericCellValue();
                // Numbers within 1e-7 of a whole value print without a fraction, so 12.0 gives
                // "12" while 12.5 stays "12.5". Cell types other than numeric and text give "".
                if (Math.abs(Math.floor(val) - val) < 0.0000001) {
                    return ((long) val) + "";
                } else {
                    return cell.getNumericCellValue() + "";
                }
            }
            if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING)
                return cell.getStringCellValue();
            return "";
        }

        public static Date getDateValue(HSSFRow row, int cellNumber) {
            HSSFCell cell = row.getCell(cellNumber);
            // A missing cell or a non-date value raises inside the try and yields null.
            try {
                return cell.getDateCellValue();
            } catch (Exception ignore){
                return null;
            }
        }

        public static LocalTime getTimeValue(HSSFRow row, int cellNumber) {
            HSSFCell cell = row.getCell(cellNumber);
            try {
                Date dt = cell.getDateCellValue();

                Calendar cal = Calendar.getInstance();
                cal.setTime(dt);

                // Only hour and minute survive, read in the default time zone, so 14:30:45 becomes
                // 14:30.
                return LocalTime.of(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            } catch (Exception ignore){
                return null;
            }
        }

        public static Long getLongValue(HSSFRow row, int cellNumber) {
            HSSFCell cell = row.getCell(cellNumber);
            if (cell == null) return null;

            if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
                // The cast truncates toward zero, so 3.9 becomes 3. Text cells are parsed, and
                // anything unparsable gives null.
                return (long) cell.getNumericCellValue();
            }

            try {
                String val = cell.getStringCellValue();
                return Long.parseLong(val);
            } catch (Exception ignore) {
            }
            return null;
        }
    }
