package bps.core.web;

import bps.core.util.BPException;
import bps.core.util.MessageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.InitBinder;

/**
 * Stand-in for the host platform: dates in forms are read in the date-format of the messages, and
 * a BPException a handler lets through is shown on the error page, or answered as JSON
 * ({"result":false,"error":{"code","message"}}) to the background posts of .ajax URLs and of
 * requests that ask for JSON with a "json" parameter.
 */
@ControllerAdvice
public class PlatformControllerAdvice {

    @InitBinder
    public void initBinder(WebDataBinder binder) {
        SimpleDateFormat format = new SimpleDateFormat(MessageUtils.getMessage("date-format"));
        format.setLenient(false);
        binder.registerCustomEditor(Date.class, new CustomDateEditor(format, true));
    }

    @ExceptionHandler(BPException.class)
    public Object error(BPException e, Model model, HttpServletRequest request, HttpServletResponse response) {
        response.setStatus(e.getCode().contains("NOT_FOUND") ? HttpServletResponse.SC_NOT_FOUND
                : e.getCode().contains("ACCESS_DENIED") || e.getCode().contains("NO_RIGHTS")
                        ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_BAD_REQUEST);
        if (request.getRequestURI().endsWith(".ajax") || request.getParameter("json") != null) {
            return ResponseEntity.status(response.getStatus())
                    .body(Map.of("result", false, "error", Map.of("code", e.getCode(), "message", e.getMessage())));
        }
        model.addAttribute("error", e.getMessage());
        return "error";
    }
}
