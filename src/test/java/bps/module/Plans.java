package bps.module;

import bps.module.admin.model.BPSFile;
import bps.module.admin.model.BPSFileContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Test helper: HPM plan workbooks (.xls) written from rows of text, the first sheet first, each
 * sheet's first row its header.
 */
public class Plans {

    private final Map<String, String[][]> sheets = new LinkedHashMap<>();

    public static Plans plan(String[]... activities) {
        return new Plans().sheet("Process", activities);
    }

    public Plans sheet(String name, String[]... rows) {
        sheets.put(name, rows);
        return this;
    }

    public byte[] bytes() throws IOException {
        HSSFWorkbook wb = new HSSFWorkbook();
        for (Map.Entry<String, String[][]> s : sheets.entrySet()) {
            HSSFSheet sheet = wb.createSheet(s.getKey());
            for (int i = 0; i < s.getValue().length; i++) {
                HSSFRow row = sheet.createRow(i);
                for (int j = 0; j < s.getValue()[i].length; j++) {
                    if (s.getValue()[i][j] != null && !s.getValue()[i][j].isEmpty()) {
                        row.createCell(j).setCellValue(s.getValue()[i][j]);
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    public BPSFile file() throws IOException {
        BPSFile file = new BPSFile();
        file.setName("plan.xls");
        file.setMimeType("application/vnd.ms-excel");
        BPSFileContent content = new BPSFileContent();
        content.setBytes(bytes());
        file.setContent(content);
        file.setSize(content.getBytes().length);
        return file;
    }
}
