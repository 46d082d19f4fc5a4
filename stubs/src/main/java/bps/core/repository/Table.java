package bps.core.repository;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform: one page of a list, with its 1-based page number, page size,
 * order and the total number of rows.
 */
public class Table<T> {

    private List<T> items = new ArrayList<>();
    private int page = 1;
    private int size = 20;
    private String order;
    private boolean asc = true;
    private long total;

    public Table() {
    }

    public Table(int page, int size, String order, boolean asc) {
        this.page = page;
        this.size = size;
        this.order = order;
        this.asc = asc;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public boolean isAsc() {
        return asc;
    }

    public void setAsc(boolean asc) {
        this.asc = asc;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getPages() {
        return size <= 0 ? 1 : (int) Math.max(1, (total + size - 1) / size);
    }
}
