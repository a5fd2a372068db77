package org.apache.hadoop.yarn.server.resourcemanager.nodelabels;

import java.util.Map;
import java.util.Set;

import org.apache.hadoop.service.AbstractService;
import org.apache.hadoop.yarn.api.records.NodeId;
import org.apache.hadoop.yarn.api.records.NodeLabel;

/**
 * RMNodeLabelsMappingProvider is an abstract class for NodeLabelsProviders for
 * RM, which provides mappings between NodesId and set of NodeLabels.
 *
 */
public abstract class RMNodeLabelsMappingProvider extends AbstractService {

  /**
   * The name is passed to AbstractService, so every provider runs under the service lifecycle of
   * init, start and stop with that name.
   */
  public RMNodeLabelsMappingProvider(String name) {
    super(name);
  }
  /**
   *
   * This is used to provide the mappings between NodesID and set of
   * NodeLabels.
   *
   * @param nodesId the nodes to look up
   * @return A map with NodeId as keys and set<NodeLabel> as values.
   */

  public abstract Map<NodeId, Set<NodeLabel>> getNodeLabels(
      Set<NodeId> nodesId);

}
