package bps.core.web;

import bps.module.admin.model.BPSFile;
import bps.module.admin.model.BPSFileContent;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stand-in for the host platform: binds an uploaded file as a new, unsaved BPSFile; an empty
 * upload binds null.
 */
@Component
public class BPSFileConverter implements Converter<MultipartFile, BPSFile> {

    @Override
    public BPSFile convert(MultipartFile upload) {
        if (upload.isEmpty() && (upload.getOriginalFilename() == null || upload.getOriginalFilename().isEmpty())) {
            return null;
        }
        try {
            BPSFile file = new BPSFile();
            file.setName(upload.getOriginalFilename());
            file.setMimeType(upload.getContentType());
            file.setSize((int) upload.getSize());
            file.setRestricted(false);
            BPSFileContent content = new BPSFileContent();
            content.setBytes(upload.getBytes());
            file.setContent(content);
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
