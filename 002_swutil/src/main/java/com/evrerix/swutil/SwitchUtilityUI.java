package com.evrerix.swutil;

/**
 * Provides an abstract interface to a UI layer for {@link SwitchUtility}. This
 * separates the switch utility code from the user interface.
 */
public interface SwitchUtilityUI {
  /**
   * Load up the UI and prepare to display to the user. Do not attempt to do any
   * loading operations just yet, stop at the window and wait for user
   * interaction.
   */
  public void start();
  
  /**
   * Callback used by the utility when it needs a switch powered off.
   * 
   * @param sw The Switch that will be turned off.
   */
  public void turnOffSwitch(Switch sw);
  
  /**
   * Callback used by the utility when it needs a switch powered on.
   * 
   * @param sw The Switch that will be turned on.
   */
  public void turnOnSwitch(Switch sw);
  
  /**
   * Callback used by the utility to inform the interface of a failure with a
   * specific switch.
   * 
   * @param sw The Switch that failed.
   * 
   * @param why The cause of the failure.
   */
  public void switchFailed(Switch sw, Throwable why);
  
  /**
   * Callback used by the utility to inform the interface of the general
   * progress for the entire operation.
   * 
   * @param state The current step in updating the switch.
   * 
   * @param stateProgress The progress through that step, or a negative value
   *        if the step is indeterminate.
   */
  public void progressUpdated(int state, float stateProgress);
}
