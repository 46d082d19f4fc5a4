package bps.core.repository.common;

/**
 * Stand-in for the host platform: an item of a filter's where clause, a single condition or a
 * group of them.
 */
public interface ConditionValue {

    /**
     * The JPQL text of this item with its values bound in the query, or null when it drops out.
     */
    String toJpql(QueryBuilder query);
}
