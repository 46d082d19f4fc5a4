package bps.core.util;

/**
 * Stand-in for the host platform: one labelled row of a notification e-mail.
 */
public class EMailNotificationRow {

    private final String label;
    private final String value;

    public EMailNotificationRow(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
