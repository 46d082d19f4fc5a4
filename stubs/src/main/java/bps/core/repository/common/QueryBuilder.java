package bps.core.repository.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SingularAttribute;

/**
 * Stand-in for the host platform: turns a Filter on a root entity into JPQL with named
 * parameters. Values are converted to the Java type of the property they are compared with, so a
 * Long filter value matches an Integer property.
 */
public class QueryBuilder {

    private final Metamodel metamodel;
    private final String alias;
    private final Map<String, ManagedType<?>> aliasTypes = new HashMap<>();
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    private final String from;
    private final String where;

    public QueryBuilder(Metamodel metamodel, Class<?> root, Filter filter) {
        this.metamodel = metamodel;
        this.alias = filter.getAlias();
        aliasTypes.put(alias, metamodel.managedType(root));
        StringBuilder sb = new StringBuilder(" from ").append(root.getName()).append(' ').append(alias);
        for (Join join : filter.getJoins()) {
            String path = path(join.getPath());
            aliasTypes.put(join.getAlias(), targetType(path));
            sb.append(" left join ").append(path).append(' ').append(join.getAlias());
        }
        from = sb.toString();
        where = filter.whereJpql(this);
    }

    /**
     * " from Root alias left join ... [where ...]"
     */
    public String fromWhere() {
        return from + (where == null ? "" : " where " + where);
    }

    public String getAlias() {
        return alias;
    }

    /**
     * The path qualified with the root alias unless it starts with a declared alias.
     */
    public String path(String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        return aliasTypes.containsKey(head) && dot > 0 ? path : alias + "." + path;
    }

    /**
     * Binds the value under a new parameter name and returns ":name".
     */
    public String bind(String path, Object value) {
        String name = "p" + (parameters.size() + 1);
        Class<?> type = path == null ? null : javaType(path(path));
        if (value instanceof Collection) {
            List<Object> converted = new ArrayList<>();
            for (Object v : (Collection<?>) value) {
                converted.add(convert(v, type));
            }
            value = converted;
        } else {
            value = convert(value, type);
        }
        parameters.put(name, value);
        return ":" + name;
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public void apply(Query query) {
        for (Map.Entry<String, Object> p : parameters.entrySet()) {
            query.setParameter(p.getKey(), p.getValue());
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number) || type == null || type.isInstance(value)) {
            return value;
        }
        Number n = (Number) value;
        if (type == Integer.class || type == int.class) {
            return n.intValue();
        } else if (type == Long.class || type == long.class) {
            return n.longValue();
        } else if (type == Double.class || type == double.class) {
            return n.doubleValue();
        }
        return value;
    }

    private ManagedType<?> targetType(String qualifiedPath) {
        ManagedType<?> type = aliasTypes.get(qualifiedPath.substring(0, qualifiedPath.indexOf('.')));
        for (String part : qualifiedPath.substring(qualifiedPath.indexOf('.') + 1).split("\\.")) {
            Attribute<?, ?> attribute = type.getAttribute(part);
            Class<?> next = attribute instanceof PluralAttribute
                    ? ((PluralAttribute<?, ?, ?>) attribute).getElementType().getJavaType()
                    : attribute.getJavaType();
            type = metamodel.managedType(next);
        }
        return type;
    }

    /**
     * The Java type of a qualified property path, or null when it cannot be told.
     */
    private Class<?> javaType(String qualifiedPath) {
        try {
            int last = qualifiedPath.lastIndexOf('.');
            ManagedType<?> owner = last == qualifiedPath.indexOf('.')
                    ? aliasTypes.get(qualifiedPath.substring(0, last))
                    : targetType(qualifiedPath.substring(0, last));
            Attribute<?, ?> attribute = owner.getAttribute(qualifiedPath.substring(last + 1));
            return attribute instanceof SingularAttribute ? attribute.getJavaType() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
