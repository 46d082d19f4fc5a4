/*
 * Persists one typed variable of a process. Every value except a file is kept in a single string
 * column, in a fixed storage form chosen by the type code. The typed setters and getters convert
 * to and from that form, and setTypedValue converts raw string input using formats supplied by the
 * caller. The getters return null rather than throwing when the stored text doesn't parse. Two
 * other strings are parsed on demand: restrictions into set items and templatePresets into preset
 * lists, while positionsVisibleFor yields the position codes allowed to see the variable.
 */
package bps.module.bp.model;

import bps.core.model.DBEntity;
import bps.core.util.IdLabel;
import bps.core.util.StringUtils;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "bp_ProcessVariables")
public class ProcessVariable extends DBEntity {

    /**
     * Type codes held in type. They choose the conversion in setTypedValue and whether getValue
     * returns the file or the string.
     */
    public final static int T_STRING = 0;
    public final static int T_LONG = 1;
    public final static int T_DOUBLE = 2;
    public final static int T_DATE = 3;
    public final static int T_DATETIME = 4;
    public final static int T_BOOLEAN = 5;
    public final static int T_SET = 6;
    public final static int T_FILE = 7;
    public final static int T_USER = 8;
    public final static int T_PASSWORD = 9;
    public final static int T_TIME = 10;

    /**
     * Storage forms for the value column, separate from the display formats passed to
     * setTypedValue. Being fixed-width and ordered from largest unit to smallest, they sort as
     * text in time order.
     */
    private final static String DATE_FORMAT = "yyyyMMdd";
    private final static String DATETIME_FORMAT = "yyyyMMddHHmmss";
    private final static String TIME_FORMAT = "HHmm";

    private String name;
    private int type;
    private String title;
    private boolean mandatory;

    /**
     * A ;-separated list, read by getSetItems.
     */
    @Lob
    private String restrictions;

    /**
     * Entries are separated by the character with code 2. Inside an entry, the character with code
     * 1 separates the preset value from its name=value pairs.
     */
    @Lob
    private String templatePresets;

    @ManyToOne
    @JoinColumn (name = "processId")
    private Process process;

    /**
     * Holds every non-file value as text, up to 8000 characters.
     */
    @Column(length = 8000)
    private String value;

    @OneToOne
    private BPSFile fileValue;

    @OneToOne
    private User user;

    /**
     * Codes of positions that can view/change this task attribute, in format NAME:CODE;NAME:CODE; ...
     */
    private String positionsVisibleFor;

    private Boolean exportEvent;
    private String exportEventAddCustomVariables;


    public String getTemplatePresets() {
        return templatePresets;
    }

    public void setTemplatePresets(String templatePresets) {
        this.templatePresets = templatePresets;
    }

    public static class TemplatePreset {

        String value;

        List<IdLabel> presetValues;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public List<IdLabel> getPresetValues() {
            return presetValues;
        }

        public void setPresetValues(List<IdLabel> presetValues) {
            this.presetValues = presetValues;
        }
    }

    /**
     * Splits each entry into its value and its ;-separated name=value pairs. For example, an entry
     * holding A, then code 1, then x=1;y=2 gives value A with pairs (x,1) and (y,2).
     */
    public List<TemplatePreset> getTemplatePresetsList() {
        List<TemplatePreset> result = new ArrayList<>();

        if (!StringUtils.isEmpty(templatePresets)) {

            for (String value : templatePresets.split("" + Character.toChars(0x0002)[0])) {

                try {
                    String[] valueVariables = value.split("" + Character.toChars(0x0001)[0]);

                    TemplatePreset tp = new TemplatePreset();
                    tp.setValue(valueVariables[0]);

                    List<IdLabel> presetVariableValues = new ArrayList<>();
                    tp.setPresetValues(presetVariableValues);


                    // A missing second part, or a pair without =, throws here and ends the pairs
                    // for this entry; pairs already read are kept.
                    try {
                        String[] vars = valueVariables[1].split(";");

                        for (String variablePreset : vars) {
                            String[] variableNameValue = variablePreset.split("=");
                            presetVariableValues.add(new IdLabel(variableNameValue[0], variableNameValue[1]));
                        }
                    } catch (Exception e) {

                    }

                    // Entries that produced no pairs are dropped.
                    if (tp.getPresetValues().size() > 0)
                        result.add(tp);

                } catch (Exception e) {
                }
            }
        }

        // Returns null, not an empty list, when no entry survives, so callers must check for null.
        return result.size() == 0 ? null : result;
    }

    /**
     * Each ;-separated piece becomes an item whose id and label are both that piece. For example,
     * "a;b" gives (a,a) and (b,b).
     */
    public List<IdLabel> getSetItems() {
        List<IdLabel> items = new ArrayList<>();

        if (!StringUtils.isEmpty(restrictions)) {
            for (String s : restrictions.split(";")) {
                items.add(new IdLabel(s, s));
            }
        }

        return items;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setDate(Date value) {
        // Null clears the value; otherwise the date is stored as yyyyMMdd.
        this.value = value == null ? null : new SimpleDateFormat(DATE_FORMAT).format(value);
    }

    /**
     * Parses the yyyyMMdd form. A null or malformed value yields null.
     */
    public Date getDate() {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    public void setTime(LocalTime value) {
        this.value = value == null ? null : value.format(DateTimeFormatter.ofPattern(TIME_FORMAT));
    }

    /**
     * Reads the HHmm form, so "0905" gives 09:05. Null or unparseable text yields null.
     */
    public LocalTime getTime() {
        try {
            return LocalTime.from(DateTimeFormatter.ofPattern(TIME_FORMAT).parse(value));
        } catch (Exception e) {
            return null;
        }
    }

    public void setBoolean(Boolean value) {
        // Stored as "1" or "0"; null clears the value.
        this.value = value == null ? null : value ? "1" : "0";
    }

    /**
     * True only when the stored text is exactly "1", so null or any other text reads as false,
     * never as null.
     */
    public Boolean getBoolean() {
        return "1".equals(value);
    }

    public void setDateTime(Date value) {
        this.value = value == null ? null : new SimpleDateFormat(DATETIME_FORMAT).format(value);
    }

    public Date getDateTime() {
        try {
            return new SimpleDateFormat(DATETIME_FORMAT).parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    public void setDouble(Double value) {
        // Uses the Double's standard decimal string, so 2.5 becomes "2.5", which getDouble parses
        // back.
        this.value = value == null ? null : value + "";
    }

    public Double getDouble() {
        try {
            return Double.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }

    public void setLong(Long value) {
        this.value = value == null ? null : value + "";
    }

    /**
     * Returns null for null or non-numeric text, including decimals such as "2.5".
     */
    public Long getLong() {
        try {
            return Long.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts input to the storage form for this variable's type, so type must be set first. A
     * String value is copied raw into value before any conversion. Because of that, string and set
     * types keep it unchanged, and a failed conversion leaves the raw text stored. Parse errors
     * propagate: ParseException for dates, unchecked exceptions for numbers and times.
     */
    public void setTypedValue(Object value, String dateFormat, String dateTimeFormat, String timeFormat) throws ParseException {

        String stringValue = null;
        if (value instanceof String) {
            this.value = (String) value;
            stringValue = this.value;
        }

        if (type == T_DOUBLE) {
            if (!StringUtils.isEmpty(stringValue)) {
                // For example, "5" is stored as "5.0".
                this.value = Double.parseDouble(stringValue) + "";
            }
        } else if (type == T_LONG) {
            if (!StringUtils.isEmpty(stringValue)) {
                // Parsed as a double and truncated toward zero, so "12.7" is stored as "12".
                this.value = Double.valueOf(stringValue).longValue() + "";
            }
        } else if (type == T_BOOLEAN) {
            // Only the string "1", or "on" in any case, counts as true. Anything else, including
            // non-string input, stores "0".
            if ("1".equals(value) || "on".equalsIgnoreCase(stringValue)) {
                this.value = "1";
            } else {
                this.value = "0";
            }
        } else if (type == T_FILE && value instanceof BPSFile) {
            // A file goes to fileValue and leaves value untouched.
            this.fileValue = (BPSFile) value;
        }

        if (type == T_DATE) {
            if (!StringUtils.isEmpty(stringValue)) {
                // Parsed with the caller's dateFormat and rewritten as yyyyMMdd.
                this.value = new SimpleDateFormat(DATE_FORMAT)
                        .format(new SimpleDateFormat(dateFormat)
                                .parse(stringValue));
            }
        } else if (type == T_DATETIME) {
            if (!StringUtils.isEmpty(stringValue)) {
                // Parsed with the caller's dateTimeFormat and rewritten as yyyyMMddHHmmss.
                this.value = new SimpleDateFormat(DATETIME_FORMAT)
                        .format(new SimpleDateFormat(dateTimeFormat)
                                .parse(stringValue));
            }
        } else if (type == T_SET) {
            // set values are kept as given
        } else if (type == T_USER) {
            if (!StringUtils.isEmpty(stringValue)) {
                // A numeric string gives a user object carrying only that id. Non-numeric text is
                // ignored and leaves user as it was, while empty input clears it.
                try {
                    Long id = Long.valueOf(stringValue);
                    user = new User(); //сюда надо подставить реальное значение из БД
                    user.setId(id);
                } catch (Exception e) {
                }
            } else {
                user = null;
            }
        } else if (type == T_TIME) {
            if (!StringUtils.isEmpty(stringValue)) {
                // Parsed with the caller's timeFormat and rewritten as HHmm. For example, with
                // "H:mm", "9:05" is stored as "0905".
                this.value = DateTimeFormatter.ofPattern(TIME_FORMAT)
                        .format(DateTimeFormatter.ofPattern(timeFormat)
                                .parse(stringValue));
            }
        }
    }

    /**
     * File variables return the stored file object. Every other type returns the raw stored
     * string, not a parsed value.
     */
    public Object getValue() {
        if (type==T_FILE) {
            return fileValue;
        } else {
            return value;
        }
    }

    /**
     * Only files and strings are taken. Any other object, null included, is ignored and leaves
     * both fields unchanged.
     */
    public void setValue(Object value) {
        if (value instanceof BPSFile) {
            this.fileValue = (BPSFile) value;
        } else if (value instanceof String) {
            this.value = (String) value;
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public String getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(String restrictions) {
        this.restrictions = restrictions;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public BPSFile getFileValue() {
        return fileValue;
    }

    public void setFileValue(BPSFile fileValue) {
        this.fileValue = fileValue;
    }

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public Boolean getExportEvent() {
        return exportEvent;
    }

    public void setExportEvent(Boolean exportEvent) {
        this.exportEvent = exportEvent;
    }

    public String getExportEventAddCustomVariables() {
        return exportEventAddCustomVariables;
    }

    public void setExportEventAddCustomVariables(String exportEventAddCustomVariables) {
        this.exportEventAddCustomVariables = exportEventAddCustomVariables;
    }

    public String getPositionsVisibleFor() {
        return positionsVisibleFor;
    }

    public void setPositionsVisibleFor(String positionsVisibleFor) {
        this.positionsVisibleFor = positionsVisibleFor;
    }

    /**
     * Resolved positions codes from positionsVisibleFor string
     * @return Codes of positions that can view/change this task attribute, i.e. every position code found in perm string
     */
    public Set<String> getPositionsCodesVisibleForAsSet() {
        if (positionsVisibleFor == null || positionsVisibleFor.isEmpty()) {
            return Collections.emptySet(); //not defined --> no one can see it
        }

        Set<String> resultCodes = new HashSet<String>();
        for (String perm : positionsVisibleFor.split("[,;]")) { //split by , or ; to permissions (codes)
            if (!perm.isEmpty()) {
                // Uses the first colon, so "A:B:C" yields "B:C". Entries without a colon are
                // skipped, so "Sales:S1;Ops:O2,X" gives S1 and O2.
                int idx1 = perm.indexOf(':');
                if (idx1 >= 0) {
                    resultCodes.add(perm.substring(idx1 + 1)); //position code must start after ':' to the end of permission string
                }
            }
        }

        return resultCodes;
    }
}
