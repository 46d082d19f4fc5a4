/*
 * Carries computed key figures for one template version. It is a plain holder without persistence
 * annotations, and nothing here computes, orders or checks the values.
 */
package bps.module.bp.model;

/**
 * Key figures of the finished processes of one template version, times in milliseconds, with the
 * three activities that took longest.
 */
public class KPI {

    private Template template;
    /**
     * Every figure is a boxed Long, so one never set is null rather than 0, and code that formats
     * it has to allow for null.
     */
    private Long numberOfProcesses;
    /**
     * minTime, maxTime and avgTime are process durations in milliseconds; the avgTime as a Long
     * holds a whole number only.
     */
    private Long minTime;
    private Long maxTime;
    private Long avgTime;
    /**
     * Each longN pairs with longNActivity: the first holds the duration and the second names the
     * activity, so the two must be set together.
     */
    private Long long1;
    private Long long2;
    private Long long3;
    private String long1Activity;
    private String long2Activity;
    private String long3Activity;

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }

    public Long getNumberOfProcesses() {
        return numberOfProcesses;
    }

    public void setNumberOfProcesses(Long numberOfProcesses) {
        this.numberOfProcesses = numberOfProcesses;
    }

    public Long getMinTime() {
        return minTime;
    }

    public void setMinTime(Long minTime) {
        this.minTime = minTime;
    }

    public Long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(Long maxTime) {
        this.maxTime = maxTime;
    }

    public Long getAvgTime() {
        return avgTime;
    }

    public void setAvgTime(Long avgTime) {
        this.avgTime = avgTime;
    }

    public Long getLong1() {
        return long1;
    }

    public void setLong1(Long long1) {
        this.long1 = long1;
    }

    public Long getLong2() {
        return long2;
    }

    public void setLong2(Long long2) {
        this.long2 = long2;
    }

    public Long getLong3() {
        return long3;
    }

    public void setLong3(Long long3) {
        this.long3 = long3;
    }

    public String getLong1Activity() {
        return long1Activity;
    }

    public void setLong1Activity(String long1Activity) {
        this.long1Activity = long1Activity;
    }

    public String getLong2Activity() {
        return long2Activity;
    }

    public void setLong2Activity(String long2Activity) {
        this.long2Activity = long2Activity;
    }

    public String getLong3Activity() {
        return long3Activity;
    }

    public void setLong3Activity(String long3Activity) {
        this.long3Activity = long3Activity;
    }
}
