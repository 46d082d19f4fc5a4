package bps.module;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.BPSFileContent;
import bps.module.admin.repository.UsersRepository;
import bps.module.bp.model.Process;
import bps.module.bp.model.Template;
import bps.module.bp.service.ProcessService;
import bps.module.bp_hpm.service.HPMTemplateService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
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

    /**
     * Sheets keep the order of the sheet calls. Adding a name again replaces its rows but keeps
     * its place.
     */
    private final Map<String, String[][]> sheets = new LinkedHashMap<>();

    public static Plans plan(String[]... activities) {
        // For example, plan(header, row) gives one sheet "Process" with the header in row 0 and
        // the row in row 1.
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
                // Every row is created, even if all its values are empty.
                HSSFRow row = sheet.createRow(i);
                for (int j = 0; j < s.getValue()[i].length; j++) {
                    // Null or empty values leave no cell at all, not a cell holding an empty
                    // string.
                    if (s.getValue()[i][j] != null && !s.getValue()[i][j].isEmpty()) {
                        row.createCell(j).setCellValue(s.getValue()[i][j]);
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // HSSF writes the binary .xls format, which matches the name and MIME type set in file().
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
        // The size is the length in bytes of the written workbook.
        file.setSize(content.getBytes().length);
        return file;
    }

    /**
     * Imports this plan as a new template, as the administrator: view "general", shown on the start
     * screen, not sensitive, without notification template or view-allowed positions. Returns the
     * stored template, found by its code among the templates not deleted.
     */
    public Template save(String title, String code) throws Exception {
        TestPlatform.bean(HPMTemplateService.class).saveHPMTemplateFromExcel2(null, title, code, "", null,
                TestPlatform.bean(UsersRepository.class).findByLogin("admin"), "general", true, false, false, null,
                file(), null, null, null);
        return TestPlatform.bean(CommonRepository.class).find(Template.class,
                new Filter().where(Condition.equal("deleted", false), Condition.equal("code", code)));
    }

    /**
     * Starts a process of the template through ProcessService, as the user with the login, with the
     * title and the action "Done"; returns the started process, its id set.
     */
    public static Process start(Template template, String login, String title) throws Exception {
        Process process = new Process();
        process.setProcessEngineId("bp_hpm");
        // This reference carries only the id, not the loaded template.
        process.setTemplate(new Template(template.getId()));
        Map<String, Object> params = new HashMap<>();
        params.put("title", title);
        TestPlatform.bean(ProcessService.class).startProcess(process,
                TestPlatform.bean(UsersRepository.class).findByLogin(login), params, "Done");
        return process;
    }
}
