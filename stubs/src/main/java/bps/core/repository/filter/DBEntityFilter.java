package bps.core.repository.filter;

/**
 * Stand-in for the host platform: a list filter form whose item holds the values of the entity's
 * own fields to match.
 */
public class DBEntityFilter<T> {

    protected T item;

    public T getItem() {
        return item;
    }

    public void setItem(T item) {
        this.item = item;
    }
}
