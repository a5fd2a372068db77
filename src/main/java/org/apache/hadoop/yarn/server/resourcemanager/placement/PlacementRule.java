package org.apache.hadoop.yarn.server.resourcemanager.placement;

import java.util.Map;

import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.resourcemanager.RMContext;

/**
 * A class that extends this one can be registered in the placementRule list
 * and is called to place an application in a queue during recovery.
 */
public abstract class PlacementRule {
  /**
   * Defaults to the fully qualified class name. Two instances of the same rule class therefore
   * report the same name unless a subclass overrides this.
   */
  public String getName() {
    return this.getClass().getName();
  }

  /** Initialize the rule, can use the RM context if needed.
   * @param configuration the rule parameters
   * @param rmContext the RM context the rule is used in
   * @throws YarnException for initialisation errors
   */
  public void initialize(Map<String, String> configuration, RMContext rmContext)
      throws YarnException {};

  /** Get the default queue for an application. This queue is needed on
   * recovery.
   * The call might not return an answer, as not enough context is available
   * at the time of the call. This should not be used for actually assigning
   * an application to a queue.
   * @param context The submission context of this application
   * @param user The user who submitted the application
   * @return The queue the application will run in or null if none can be made
   * @throws YarnException if the queue does not exist
   */
  public abstract String getQueueForApp(ApplicationSubmissionContext context,
      String user)
          throws YarnException;
}
