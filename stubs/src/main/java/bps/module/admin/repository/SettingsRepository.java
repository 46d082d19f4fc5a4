package bps.module.admin.repository;

/**
 * Stand-in for the host platform: key/value settings; an unset key reads as null.
 */
public interface SettingsRepository {

    Long getLong(String key);

    String getString(String key);

    void setLong(String key, Long value);

    void setString(String key, String value);
}
