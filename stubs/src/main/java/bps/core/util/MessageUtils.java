package bps.core.util;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Stand-in for the host platform: static access to the platform's message bundles. An unknown
 * code comes back as itself, so text that is already resolved passes through.
 */
public final class MessageUtils {

    private static MessageSource messageSource;

    private MessageUtils() {
    }

    public static void setMessageSource(MessageSource source) {
        messageSource = source;
    }

    public static String getMessage(String code, Object... args) {
        return getMessage(LocaleContextHolder.getLocale(), code, args);
    }

    public static String getMessage(Locale locale, String code) {
        return getMessage(locale, code, (Object[]) null);
    }

    /**
     * A form error in the bundle's words, or the validator's text when the bundle has none.
     */
    public static String getMessage(MessageSourceResolvable error) {
        return messageSource == null ? error.getDefaultMessage() : messageSource.getMessage(error, LocaleContextHolder.getLocale());
    }

    private static String getMessage(Locale locale, String code, Object[] args) {
        if (code == null) {
            return null;
        }
        if (messageSource == null) {
            return code;
        }
        return messageSource.getMessage(code, args, code, locale);
    }
}
