/*
 * Abstract base for HPM view controllers; it adds nothing to HPMView.
 */
package bps.module.bp_hpm.controller.view;

public abstract class HPMViewDefault implements HPMView {
}
