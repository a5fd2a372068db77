/*
 * Abstract record holding a monitor health state, a user health state and a user name as strings,
 * with a protobuf form returned by getProto. newInstance gets a concrete record from
 * Records.newRecord and fills in the two health states.
 */
package org.apache.hadoop.yarn.server.resourcemanager.recovery.records;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.yarn.proto.YarnServerResourceManagerRecoveryProtos;
import org.apache.hadoop.yarn.util.Records;

@InterfaceAudience.Public
@InterfaceStability.Unstable
public abstract class AZHealthStatusData {

  /**
   * The user is left unset here, so callers that need it must call setUser on the returned record.
   */
  public static AZHealthStatusData newInstance(String monitorHealthState,
                                                String userHealthState) {
    AZHealthStatusData userData = Records.newRecord(AZHealthStatusData.class);
    userData.setMonitorHealthState(monitorHealthState);
    userData.setUserHealthState(userHealthState);
    return userData;
  }

  @InterfaceAudience.Private
  @InterfaceStability.Unstable
  public abstract void setUserHealthState(String userHealthState);

  @InterfaceAudience.Private
  @InterfaceStability.Unstable
  public abstract void setMonitorHealthState(String monitorHealthState);

  @InterfaceAudience.Private
  @InterfaceStability.Unstable
  public abstract String getUserHealthState();

  @InterfaceAudience.Private
  @InterfaceStability.Unstable
  public abstract String getMonitorHealthState();

  public abstract YarnServerResourceManagerRecoveryProtos.AZHealthStatusDataProto getProto();

  @InterfaceAudience.Private
  @InterfaceStability.Unstable
  public abstract String getUser();

  public abstract void setUser(String user);

}
