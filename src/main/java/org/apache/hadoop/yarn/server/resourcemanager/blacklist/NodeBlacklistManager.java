package org.apache.hadoop.yarn.server.resourcemanager.blacklist;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.service.AbstractService;
import org.apache.hadoop.thirdparty.com.google.common.annotations.VisibleForTesting;
import org.apache.hadoop.yarn.api.records.NodeId;
import org.apache.hadoop.yarn.event.EventDispatcher;
import org.apache.hadoop.yarn.event.EventHandler;
import org.apache.hadoop.yarn.server.resourcemanager.RMContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeBlacklistManager extends AbstractService
    implements EventHandler<NodeBlacklistManagerEvent> {

  private static final Logger LOG =
      LoggerFactory.getLogger(NodeBlacklistManager.class);

  /**
   * This map and blacklistedNodesForUser are inverse indexes of the same pairs, so every change
   * has to be applied to both. The user "*" stands for all users of a node.
   */
  private Map<NodeId, Set<String>> blacklistedUsersForNode =
      new ConcurrentHashMap<>();
  private Map<String, Set<NodeId>> blacklistedNodesForUser =
      new ConcurrentHashMap<>();

  /**
   * Fraction of all nodes at which the blacklist of a user is cleared.
   */
  private float blacklistDisableThreshold;

  private RMContext context;

  private BlacklistMetrics metrics;

  private EventDispatcher<NodeBlacklistManagerEvent> dispatcher;

  public NodeBlacklistManager(RMContext context) {
    super(NodeBlacklistManager.class.getName());
    this.context = context;
    try {
      blacklistDisableThreshold =
          this.context.getYarnConfiguration().getFloat(
              "yarn.resourcemanager.node.blacklisting-disable-threshold",
              0.33F);
      // The valid range is 0 to 1. Values outside it, or a failure reading the setting, fall back
      // to 0.33.
      if (blacklistDisableThreshold < 0.0 ||
              blacklistDisableThreshold > 1.0) {
        resetBlacklistThreshold();
      }
    } catch (Exception ex) {
      resetBlacklistThreshold();
    }
    metrics = BlacklistMetrics.getMetrics();
  }

  private void resetBlacklistThreshold() {
    blacklistDisableThreshold = 0.33F;
    LOG.info("Blacklist threshold configured is not valid. So setting it back "
        + "to default threshold");
  }

  @Override
  protected void serviceInit(Configuration conf) throws Exception {
    initDispatcher(conf);
    super.serviceInit(conf);
  }

  private void initDispatcher(Configuration conf) {
    dispatcher = new EventDispatcher<>(this, 
            "NodeBlacklistManagerDispatcher");
    dispatcher.init(conf);
  }


  public void dispatchEvent(NodeBlacklistManagerEvent event) {
    // Before serviceInit there is no dispatcher, and events are dropped.
    if (null != dispatcher) {
      dispatcher.handle(event);
    }
  }

  @Override
  protected void serviceStart() throws Exception {
    LOG.info("Starting dispatcher.");
    if (dispatcher != null) {
      dispatcher.start();
    }

    super.serviceStart();
  }

  @Override
  protected void serviceStop() throws Exception {
    if (dispatcher != null) {
      dispatcher.stop();
    }

    BlacklistMetrics.destroy();

    super.serviceStop();
  }

  /**
   * This method sets the list of users that can be blacklisted for a node
   * and updates blacklist/whitelist.
   *
   * If "*" is present in blacklist, clear blacklists for all other users and
   * add "*" to the blacklist.
   *
   * In other cases, just add the users to each users blacklist.
   *
   * @param nodeId node id
   * @param usersAdded list of users to blacklist
   * @param usersRemoved list of users to whitelist
   */
  public void updateBlacklistedUsersForNode(NodeId nodeId,
      List<String> usersAdded, List<String> usersRemoved) {

    Set<String> existingUsers = this.blacklistedUsersForNode.get(nodeId);
    Set<String> ignoreUsers = new ConcurrentSkipListSet<>();
    if (existingUsers != null) {
      // first remove users in removed list
      existingUsers.removeAll(usersRemoved);
      // all users present: drop the removed users from the per-user index too, and return
      if (existingUsers.contains("*")) {
        removeNodeForUsers(nodeId, new ConcurrentSkipListSet<>(usersRemoved));
        return;
      }
      if (usersAdded.contains("*")) {
        // Users listed one by one, and other users added with "*", are now covered by "*". They
        // go to the removal list so the per-user index drops this node, and they are not added.
        ignoreUsers.addAll(existingUsers);
        ignoreUsers.addAll(usersAdded);
        ignoreUsers.remove("*");
        existingUsers.clear();
        existingUsers.add("*");
      } else {
        existingUsers.addAll(usersAdded);
      }

      if (existingUsers.size() == 0) {
        this.blacklistedUsersForNode.remove(nodeId);
      }
    } else if (usersAdded.size() > 0){
      Set<String> users = new ConcurrentSkipListSet<>();
      users.addAll(usersAdded);
      this.blacklistedUsersForNode.put(nodeId, users);
    }

    // update blacklist and whitelist for users
    List<String> deletedUsers = new ArrayList<>(usersRemoved);
    List<String> addedUsers = new ArrayList<>(usersAdded);
    if (ignoreUsers.size() > 0) {
      deletedUsers.addAll(ignoreUsers);
      addedUsers.removeAll(ignoreUsers);
    }

    deletedUsers.forEach(user -> {
      Set<NodeId> existingNodes = this.blacklistedNodesForUser
          .getOrDefault(user, new ConcurrentSkipListSet<>());
      existingNodes.remove(nodeId);
      if (existingNodes.size() == 0) {
        this.blacklistedNodesForUser.remove(user);
      }
    });

    addedUsers.forEach(user -> {
      Set<NodeId> existingNodes = this.blacklistedNodesForUser
          .getOrDefault(user, new ConcurrentSkipListSet<>());
      existingNodes.add(nodeId);
      // A size of 1 means the set may be the new one from getOrDefault, which is not yet in the
      // map. Larger sets are already stored and changed in place.
      if (existingNodes.size() == 1) {
        blacklistedNodesForUser.put(user, existingNodes);
      }
      //check threshold
      checkAndClearBlacklisting(user);
    });

    metrics.updateBlacklistMetrics(blacklistedUsersForNode);

  }

  /**
   * Removes the node from the blacklists of all users and rechecks the
   * threshold for every user that still has blacklisted nodes.
   *
   * @param nodeId node id
   */
  public void removeNode(NodeId nodeId) {
    Set<String> blacklistedUsers =
        this.blacklistedUsersForNode.get(nodeId);
    if (null != blacklistedUsers) {
      removeNodeForUsers(nodeId, blacklistedUsers);
      this.blacklistedUsersForNode.remove(nodeId);
    }

    // The limit is recomputed from the current node count, so a list can cross it without growing.
    blacklistedNodesForUser.keySet()
        .forEach(user -> checkAndClearBlacklisting(user));

    metrics.updateBlacklistMetrics(blacklistedUsersForNode);
  }

  /**
   * Check whether the node is currently blacklisted for a user
   *
   * @param nodeId node id
   * @param user name
   * @return true if the node is blacklisted for the given user or for all
   *         users
   */
  public boolean isNodeBlacklistedForUser(NodeId nodeId, String user) {
    Set<String> blacklistUsers =
        blacklistedUsersForNode.get(nodeId);
    if (null != blacklistUsers) {
      return  blacklistUsers.contains(user) || blacklistUsers.contains("*");
    }
    return false;
  }


  /**
   * Clears a user's blacklist once it covers too many nodes. With threshold 0.33 and 10 nodes the
   * limit is 3.3, so 3 nodes stay blacklisted and 4 clear them. A threshold of 0 clears every list
   * at once.
   */
  private void checkAndClearBlacklisting(String user) {
    Set<NodeId> nodes = this.blacklistedNodesForUser.get(user);

    // For a named user, nodes blacklisted for "*" count too. For example, 2 own nodes plus 2
    // global nodes make 4, which reaches 3.3.
    int currentBlacklistSize = nodes.size();
    if (!user.equals("*")) {
      Set<NodeId> globalBlacklistedNodes =
          this.blacklistedNodesForUser.get("*");
      if (null != globalBlacklistedNodes) {
        currentBlacklistSize += globalBlacklistedNodes.size();
      }
    }
    int numberOfNodeManagerHosts = context.getRMNodes().size();
    double failureThreshold =
        this.blacklistDisableThreshold * numberOfNodeManagerHosts;
    if (currentBlacklistSize < failureThreshold) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("blacklist size " + currentBlacklistSize
            + " is less than failure threshold ratio "
            + blacklistDisableThreshold + " out of total usable nodes "
            + numberOfNodeManagerHosts + " for user " + user);
      }
    } else {
      // Only the user's own entries are dropped; "*" entries stay. A node left with no users is
      // removed, so the map never holds empty sets.
      nodes.forEach(node -> {
        Set<String> existingUsers =
                    this.blacklistedUsersForNode.get(node);
        existingUsers.remove(user);
        if (existingUsers.size() == 0) {
          this.blacklistedUsersForNode.remove(node);
        }
      });
      this.blacklistedNodesForUser.remove(user);
      if (LOG.isDebugEnabled()) {
        LOG.debug("blacklist size " + currentBlacklistSize
                    + " reached failure threshold ratio "
            + blacklistDisableThreshold + " out of total nodes "
            + numberOfNodeManagerHosts + " for user " + user);
      }
    }
  }

  @VisibleForTesting
  protected Map<NodeId, Set<String>> getBlacklistedUsersForNodes() {
    return this.blacklistedUsersForNode;
  }

  private void removeNodeForUsers(NodeId nodeId,
      Set<String> users) {
    users.forEach(user -> {
      Set<NodeId> existingNodes = this.blacklistedNodesForUser
          .getOrDefault(user, new ConcurrentSkipListSet<>());
      existingNodes.remove(nodeId);
      if (existingNodes.size() > 0) {
        blacklistedNodesForUser.put(user, existingNodes);
      } else {
        blacklistedNodesForUser.remove(user);
      }
    });
  }

  @Override
  public void handle(NodeBlacklistManagerEvent event) {
    NodeId eventNodeId = event.getNodeId();
    switch (event.getType()) {
      case BLACKLIST_USERS_UPDATE:
        // BLACKLIST_USERS_UPDATE events must be NodeBlacklistManagerUpdateUsersEvent, or this cast
        // throws.
        NodeBlacklistManagerUpdateUsersEvent updateEvent =
            (NodeBlacklistManagerUpdateUsersEvent) event;
        updateBlacklistedUsersForNode(eventNodeId,
            updateEvent.getBlacklistUserAdditions(),
            updateEvent.getBlacklistUserRemovals());
        break;
      case NODE_REMOVED:
        removeNode(eventNodeId);
        break;
      default:
        LOG.error("Ignoring invalid eventtype " + event.getType());
    }
  }
}
