package bps.core.repository.common;

import java.util.Collection;

/**
 * Stand-in for the host platform: one test of a property path against a value. Marked
 * ifNotEmpty, it drops out when its value is null, an empty string or an empty collection.
 */
public class Condition implements ConditionValue {

    private final String operator;
    private final String path;
    private final Object value;
    private String subquery;
    private ConditionValue[] placeholders;
    private boolean onlyIfNotEmpty;

    private Condition(String operator, String path, Object value) {
        this.operator = operator;
        this.path = path;
        this.value = value;
    }

    public static Condition equal(String path, Object value) {
        return new Condition("=", path, value);
    }

    /**
     * Case-insensitive substring match.
     */
    public static Condition anywhere(String path, String value) {
        return new Condition("like", path, value);
    }

    public static Condition greaterOrEqual(String path, Object value) {
        return new Condition(">=", path, value);
    }

    public static Condition lessOrEqual(String path, Object value) {
        return new Condition("<=", path, value);
    }

    public static Condition in(String path, Collection<?> values) {
        return new Condition("in", path, values);
    }

    public static Condition isNull(String path) {
        return new Condition("is null", path, null);
    }

    /**
     * path in (jpql), the named parameters of jpql bound from the placeholders.
     */
    public static Condition inSubquery(String path, String jpql, ConditionValue... placeholders) {
        Condition c = new Condition("in subquery", path, null);
        c.subquery = jpql;
        c.placeholders = placeholders;
        return c;
    }

    /**
     * A named parameter of an inSubquery query.
     */
    public static ConditionValue placeholder(String name, Object value) {
        return new Condition("placeholder", name, value);
    }

    public Condition ifNotEmpty() {
        onlyIfNotEmpty = true;
        return this;
    }

    private boolean isEmptyValue() {
        return value == null || (value instanceof String && ((String) value).isEmpty())
                || (value instanceof Collection && ((Collection<?>) value).isEmpty());
    }

    @Override
    public String toJpql(QueryBuilder query) {
        if (onlyIfNotEmpty && isEmptyValue()) {
            return null;
        }
        switch (operator) {
            case "placeholder":
                query.setParameter(path, value);
                return null;
            case "is null":
                return query.path(path) + " is null";
            case "in subquery":
                for (ConditionValue placeholder : placeholders) {
                    placeholder.toJpql(query);
                }
                return query.path(path) + " in (" + subquery + ")";
            case "like":
                return "lower(" + query.path(path) + ") like " + query.bind(null, "%" + String.valueOf(value).toLowerCase() + "%");
            case "in":
                if (isEmptyValue()) {
                    return "1 = 0";
                }
                return query.path(path) + " in (" + query.bind(path, value) + ")";
            default:
                if (value == null) {
                    return query.path(path) + ("=".equals(operator) ? " is null" : " is not null");
                }
                return query.path(path) + " " + operator + " " + query.bind(path, value);
        }
    }
}
