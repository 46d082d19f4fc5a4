/*
 * Contract for HPM process views, each identified by a string id.
 */
package bps.module.bp_hpm.controller.view;

public interface HPMView {
    String getId();
}
