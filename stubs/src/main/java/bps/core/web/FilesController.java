package bps.core.web;

import bps.module.admin.model.BPSFile;
import bps.module.admin.repository.BPSFileRepository;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Stand-in for the host platform: downloads a stored file by its guid. A restricted file is
 * served only when a module has checked the access and forwarded here.
 */
@Controller
public class FilesController {

    @Autowired
    private BPSFileRepository fileRepository;

    @RequestMapping("/files/{guid}")
    public ResponseEntity<byte[]> download(@PathVariable String guid, HttpServletRequest request) {
        BPSFile file = fileRepository.findByGuid(guid);
        if (file == null || file.getContent() == null) {
            return ResponseEntity.notFound().build();
        }
        if (file.isRestricted() && request.getAttribute("forwarded") == null) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        return ResponseEntity.ok()
                .contentType(file.getMimeType() == null ? MediaType.APPLICATION_OCTET_STREAM
                        : MediaType.parseMediaType(file.getMimeType()))
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                        .filename(file.getName() == null ? guid : file.getName(), StandardCharsets.UTF_8).build().toString())
                .body(file.getContent().getBytes());
    }
}
