package bps.module.bp.model;

import bps.core.model.DBEntity;
import bps.module.admin.model.BPSFile;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Persistent attribute of a Template: "view" holds the view id and the start-screen flag; "plan",
 * "flowchart", "description" and "logo" hold files, which a new version of the template shares.
 */
@Entity
@Table(name = "bp_TemplateAttributes")
public class TemplateAttribute extends DBEntity {

    private String name;

    /**
     * The column takes up to 8000 characters.
     */
    @Column(length = 8000)
    private String sValue;
    private Boolean bValue;

    /**
     * ManyToOne lets several attributes, across template versions, point to the same file.
     */
    @ManyToOne
    private BPSFile file;

    @ManyToOne
    @JoinColumn(name = "templateId")
    private Template template;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * getsValue and getbValue give the bean properties "sValue" and "bValue". Renaming them to
     * getSValue would turn the property into "SValue".
     */
    public String getsValue() {
        return sValue;
    }

    public void setsValue(String sValue) {
        this.sValue = sValue;
    }

    public Boolean getbValue() {
        return bValue;
    }

    public void setbValue(Boolean bValue) {
        this.bValue = bValue;
    }

    public BPSFile getFile() {
        return file;
    }

    public void setFile(BPSFile file) {
        this.file = file;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }
}
