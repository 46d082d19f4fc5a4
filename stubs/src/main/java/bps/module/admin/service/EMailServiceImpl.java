package bps.module.admin.service;

import bps.core.util.EMailNotificationRow;
import bps.module.admin.model.EMail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

/**
 * Stand-in for the host platform's mail: no mail server can be had here, so each message is
 * written as an .eml file into the outbox folder (setting bps.mail.outbox) and logged.
 */
@Service
public class EMailServiceImpl implements EMailService {

    private static final Logger LOG = LoggerFactory.getLogger(EMailServiceImpl.class);

    @Value("${bps.mail.outbox}")
    private String outbox;

    @Value("${bps.url:http://localhost:8080}")
    private String baseUrl;

    @Override
    public void sendMail(EMail mail) throws IOException {
        write(mail.getTo(), mail.getSubject(), "text/plain", mail.getText(), false);
    }

    @Override
    public void sendNotification(EMail mail, List<EMailNotificationRow> rows, String link, String lang,
            boolean highPriority) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><p>").append(mail.getText()).append("</p><table>");
        for (EMailNotificationRow row : rows) {
            html.append("<tr><th>").append(HtmlUtils.htmlEscape(String.valueOf(row.getLabel()))).append("</th><td>")
                    .append(HtmlUtils.htmlEscape(String.valueOf(row.getValue()))).append("</td></tr>");
        }
        String url = baseUrl + (link.startsWith("/") ? link : "/" + link);
        html.append("</table><p><a href=\"").append(url).append("\">").append(url).append("</a></p></body></html>");
        write(mail.getTo(), mail.getSubject(), "text/html", html.toString(), highPriority);
    }

    private void write(String to, String subject, String contentType, String body, boolean highPriority)
            throws IOException {
        Path dir = Paths.get(outbox);
        Files.createDirectories(dir);
        Path file = dir.resolve(new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + "-"
                + UUID.randomUUID().toString().substring(0, 8) + ".eml");
        String message = "To: " + to + "\r\n"
                + "Subject: =?UTF-8?B?" + Base64.getEncoder().encodeToString(String.valueOf(subject).getBytes(StandardCharsets.UTF_8)) + "?=\r\n"
                + "Date: " + new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date()) + "\r\n"
                + (highPriority ? "X-Priority: 1\r\n" : "")
                + "MIME-Version: 1.0\r\n"
                + "Content-Type: " + contentType + "; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: 8bit\r\n\r\n"
                + body + "\r\n";
        Files.write(file, message.getBytes(StandardCharsets.UTF_8));
        LOG.info("Mail to {} written to {}", to, file);
    }
}
