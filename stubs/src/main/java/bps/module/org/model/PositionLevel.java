package bps.module.org.model;

import bps.core.model.DBEntity;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Stand-in for the host platform: the name of a level of the organisation in each language,
 * keyed by the upper-case language code.
 */
@Entity
@Table(name = "org_PositionLevels")
public class PositionLevel extends DBEntity {

    private int level;

    @ElementCollection
    @CollectionTable(name = "org_PositionLevelTitles")
    @MapKeyColumn(name = "lang")
    @Column(name = "title")
    private Map<String, String> titles = new HashMap<>();

    /**
     * The title in the current language, or any title when there is none in it.
     */
    public String getTitle() {
        String title = titles.get(LocaleContextHolder.getLocale().getLanguage().toUpperCase());
        return title != null || titles.isEmpty() ? title : titles.values().iterator().next();
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public void setTitles(Map<String, String> titles) {
        this.titles = titles;
    }
}
