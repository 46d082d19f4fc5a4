package bps.core.util;

import org.springframework.validation.BindingResult;

/**
 * Stand-in for the host platform: a business error with a symbolic code, an optional message key
 * (or already resolved text) and named parameters.
 */
public class BPException extends Exception {

    private final String code;
    private final String messageKey;
    private final WEP[] params;

    public BPException(String code, WEP... params) {
        this(code, null, params);
    }

    public BPException(String code, String messageKey, WEP... params) {
        super(code);
        this.code = code;
        this.messageKey = messageKey;
        this.params = params == null ? new WEP[0] : params;
    }

    public String getCode() {
        return code;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public Object[] getParams() {
        return params;
    }

    /**
     * Adds this error to the form's errors; the key doubles as the default text, so a message
     * that is already resolved still shows.
     */
    public BindingResult describeException(BindingResult errors) {
        String key = messageKey != null ? messageKey : "bp.exception." + code;
        errors.reject(key, params, key);
        return errors;
    }

    @Override
    public String getMessage() {
        return MessageUtils.getMessage(messageKey != null ? messageKey : "bp.exception." + code, (Object[]) params);
    }

    /**
     * A named parameter of the error; it renders as its value in messages.
     */
    public static class WEP {
        private final String name;
        private final Object value;

        public WEP(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }
}
