package bps.core.repository.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform: items joined with and or or, in parentheses. Items that drop
 * out are left away, and a group left empty drops out itself.
 */
public class ConditionGroup implements ConditionValue {

    private final String operator;
    private final List<ConditionValue> items;

    ConditionGroup(String operator, List<? extends ConditionValue> items) {
        this.operator = operator;
        this.items = new ArrayList<>(items);
    }

    @Override
    public String toJpql(QueryBuilder query) {
        List<String> parts = new ArrayList<>();
        for (ConditionValue item : items) {
            String jpql = item.toJpql(query);
            if (jpql != null) {
                parts.add(jpql);
            }
        }
        return parts.isEmpty() ? null : "(" + String.join(" " + operator + " ", parts) + ")";
    }
}
