package bps.core.repository.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the host platform: the from and where parts of a query. Paths not starting with a
 * declared alias belong to the root entity.
 */
public class Filter {

    private String alias = "e";
    private final List<Join> joins = new ArrayList<>();
    private final List<ConditionValue> where = new ArrayList<>();

    public Filter alias(String rootAlias) {
        this.alias = rootAlias;
        return this;
    }

    public Filter join(Join join) {
        joins.add(join);
        return this;
    }

    /**
     * All items must hold.
     */
    public Filter where(ConditionValue... items) {
        where.addAll(Arrays.asList(items));
        return this;
    }

    public static ConditionGroup and(ConditionValue... items) {
        return new ConditionGroup("and", Arrays.asList(items));
    }

    public static ConditionGroup and(List<? extends ConditionValue> items) {
        return new ConditionGroup("and", items);
    }

    public static ConditionGroup or(ConditionValue... items) {
        return new ConditionGroup("or", Arrays.asList(items));
    }

    public String getAlias() {
        return alias;
    }

    public List<Join> getJoins() {
        return joins;
    }

    /**
     * The where condition, or null when nothing is left to test.
     */
    public String whereJpql(QueryBuilder query) {
        return new ConditionGroup("and", where).toJpql(query);
    }
}
