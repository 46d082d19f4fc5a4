/*
 * Holds the search criteria for process lists. It pairs a sample Process item with extra criteria
 * that a Process field cannot hold alone: a list of statuses, from/to date ranges for start and
 * finish, a target user, a waiting-for value and two yes/no switches. The class only stores these
 * values. The querying code that receives the filter decides which ones apply.
 */
package bps.module.bp.service.filter;

import bps.core.repository.filter.DBEntityFilter;
import bps.module.admin.model.User;
import bps.module.bp.model.Process;

import java.util.Date;
import java.util.List;

public class ProcessFilter extends DBEntityFilter<Process> {
  /**
   * The Boolean and Long fields use wrapper types, so they can be left as null, unlike primitives.
   */
  private String processEngineId;
  /**
   * Several statuses can be given at once, unlike the single status a Process item would hold.
   */
  private List<String> statuses;
  private String template;
  private Long processId;
  private Long notificationStatus;

  /**
   * Start and finish dates each form a from/to pair of bounds, set independently.
   */
  private Date startDateFrom;
  private Date startDateTo;
  private Date finishDateFrom;
  private Date finishDateTo;
  /**
   * The user the process list is being built for.
   */
  private User forUser;
  private String waitingFor;

  private Boolean finished;
  private Boolean onlyActionRequired;


  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public Long getProcessId() {
    return processId;
  }

  public void setProcessId(Long processId) {
    this.processId = processId;
  }

  public Boolean getFinished() {
    return finished;
  }

  public void setFinished(Boolean finished) {
    this.finished = finished;
  }

  public Boolean getOnlyActionRequired() {
    return onlyActionRequired;
  }

  public void setOnlyActionRequired(Boolean onlyActionRequired) {
    this.onlyActionRequired = onlyActionRequired;
  }

  public Long getNotificationStatus() {
    return notificationStatus;
  }

  public void setNotificationStatus(Long notificationStatus) {
    this.notificationStatus = notificationStatus;
  }

  public String getWaitingFor() {
    return waitingFor;
  }

  public void setWaitingFor(String waitingFor) {
    this.waitingFor = waitingFor;
  }

  public User getForUser() {
    return forUser;
  }

  public void setForUser(User forUser) {
    this.forUser = forUser;
  }

  /**
   * The constructor creates the sample Process, so getItem() is never null on a new filter and its
   * fields can be set directly.
   */
  public ProcessFilter() {
    item = new Process();
}

  public Date getStartDateFrom() {
    return startDateFrom;
  }

  public void setStartDateFrom(Date startDateFrom) {
    this.startDateFrom = startDateFrom;
  }

  public Date getStartDateTo() {
    return startDateTo;
  }

  public void setStartDateTo(Date startDateTo) {
    this.startDateTo = startDateTo;
  }

  public Date getFinishDateFrom() {
    return finishDateFrom;
  }

  public void setFinishDateFrom(Date finishDateFrom) {
    this.finishDateFrom = finishDateFrom;
  }

  public Date getFinishDateTo() {
    return finishDateTo;
  }

  public void setFinishDateTo(Date finishDateTo) {
    this.finishDateTo = finishDateTo;
  }

  public List<String> getStatuses() {
    return statuses;
  }

  public void setStatuses(List<String> statuses) {
    this.statuses = statuses;
  }

  public String getProcessEngineId() {
    return processEngineId;
  }

  public void setProcessEngineId(String processEngineId) {
    this.processEngineId = processEngineId;
  }

}
