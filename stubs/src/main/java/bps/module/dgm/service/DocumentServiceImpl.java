package bps.module.dgm.service;

import bps.core.util.BPException;
import bps.core.util.StringUtils;
import bps.module.dgm.model.Document;
import bps.module.dgm.model.DocumentText;
import bps.module.dgm.model.table.DocumentTable;
import bps.module.dgm.model.table.DocumentTableBodyRow;
import bps.module.dgm.model.table.DocumentTableHeaderRow;
import bps.module.dgm.model.table.cell.DocumentTableCell;
import bps.module.dgm.model.table.cell.DocumentTableHeaderCell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the host platform: writes a document as a one-sheet .xlsx workbook with Apache
 * POI. The sheet is named after the title; its rows are the title, the header text (if any), the
 * table's header row, the body rows and the footer text (if any). Text cells become string cells,
 * Double and Long cells numeric cells, null cells stay empty.
 */
@Service
public class DocumentServiceImpl implements DocumentService {

    /** Widest column, in characters. */
    private static final int MAX_COLUMN_CHARS = 80;

    @Override
    public byte[] getXlsx(Document document) throws BPException {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = wb.createSheet(sheetName(document.getTitle()));

            Font boldFont = wb.createFont();
            boldFont.setBold(true);
            CellStyle boldStyle = wb.createCellStyle();
            boldStyle.setFont(boldFont);

            List<Integer> widths = new ArrayList<>();
            int rowIndex = 0;

            if (!StringUtils.isEmpty(document.getTitle())) {
                textCell(sheet.createRow(rowIndex++), 0, document.getTitle(), boldStyle);
            }
            if (hasText(document.getHeader())) {
                textCell(sheet.createRow(rowIndex++), 0, document.getHeader().getText(), null);
            }

            DocumentTable table = document.getTable();
            if (table != null) {
                DocumentTableHeaderRow header = table.getHeader();
                if (header != null) {
                    Row row = sheet.createRow(rowIndex++);
                    int col = 0;
                    for (DocumentTableHeaderCell cell : header.getCells()) {
                        String value = cell == null ? null : cell.getValue();
                        textCell(row, col, value, boldStyle);
                        widen(widths, col, value);
                        col++;
                    }
                }
                if (table.getBody() != null) {
                    for (DocumentTableBodyRow bodyRow : table.getBody()) {
                        Row row = sheet.createRow(rowIndex++);
                        int col = 0;
                        for (DocumentTableCell cell : bodyRow.getCells()) {
                            Object value = cell == null ? null : cell.getValue();
                            if (value instanceof Number) {
                                row.createCell(col).setCellValue(((Number) value).doubleValue());
                            } else if (value != null) {
                                row.createCell(col).setCellValue(value.toString());
                            }
                            widen(widths, col, value == null ? null : value.toString());
                            col++;
                        }
                    }
                }
            }

            if (hasText(document.getFooter())) {
                textCell(sheet.createRow(rowIndex++), 0, document.getFooter().getText(), null);
            }

            for (int col = 0; col < widths.size(); col++) {
                sheet.setColumnWidth(col, (Math.min(widths.get(col), MAX_COLUMN_CHARS) + 2) * 256);
            }

            wb.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new BPException("document_generation.exception", new BPException.WEP("error", e.getMessage()));
        }
    }

    /**
     * A valid sheet name made from the title: characters Excel forbids (and an apostrophe at
     * either end) replaced by '_', at most 31 long, "Sheet1" for no title.
     */
    private static String sheetName(String title) {
        if (StringUtils.isEmpty(title) || title.trim().isEmpty()) {
            return "Sheet1";
        }
        return WorkbookUtil.createSafeSheetName(title.trim(), '_');
    }

    private static void textCell(Row row, int col, String text, CellStyle style) {
        Cell cell = row.createCell(col);
        if (text != null) {
            cell.setCellValue(text);
        }
        if (style != null) {
            cell.setCellStyle(style);
        }
    }

    /**
     * Records the text length as the column's width if it is the widest so far.
     */
    private static void widen(List<Integer> widths, int col, String text) {
        while (widths.size() <= col) {
            widths.add(0);
        }
        int length = text == null ? 0 : text.length();
        if (length > widths.get(col)) {
            widths.set(col, length);
        }
    }

    private static boolean hasText(DocumentText text) {
        return text != null && !StringUtils.isEmpty(text.getText());
    }
}
