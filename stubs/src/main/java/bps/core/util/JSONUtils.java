package bps.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;

/**
 * Stand-in for the host platform: the JSON answers of the AJAX forms.
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * Tells the page to go to url, which may come with or without a leading slash.
     */
    public static Object redirect(String url) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("result", true);
        result.put("redirect", url.startsWith("/") ? url : "/" + url);
        return result;
    }

    /**
     * The success flag and the form's errors, resolved to text.
     */
    public static Object jsonResponse(BindingResult errors) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("result", !errors.hasErrors());
        List<String> global = new ArrayList<>();
        for (ObjectError e : errors.getGlobalErrors()) {
            global.add(MessageUtils.getMessage(e.getCode(), e.getArguments()));
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (FieldError e : errors.getFieldErrors()) {
            fields.put(e.getField(), MessageUtils.getMessage(e));
        }
        result.put("errors", global);
        result.put("fieldErrors", fields);
        return result;
    }
}
