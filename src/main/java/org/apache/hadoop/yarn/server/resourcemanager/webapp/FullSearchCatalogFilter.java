/*
 * Filters applications by matching a search string against one field (id, user, queue or name)
 * under a search type. The catalog and type names are parsed once, in the constructor, and an
 * unknown catalog name throws IllegalArgumentException.
 */
package org.apache.hadoop.yarn.server.resourcemanager.webapp;

import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMApp;
import org.apache.hadoop.yarn.util.CatalogFilter;

public class FullSearchCatalogFilter implements CatalogFilter<RMApp> {

  private String searchContent;
  private Catalog searchCatalog;
  private SearchType searchType;

  private enum Catalog {
    ID, USER, QUEUE, NAME;

    /**
     * Kept so each lookup reuses one array instead of copying values() on every call.
     */
    static Catalog[] values = values();

    static Catalog fromString(String name) {
      for (Catalog catalog : values) {
        // Matching ignores case, so "user", "USER" and "User" all select USER.
        if (catalog.toString().equalsIgnoreCase(name)) {
          return catalog;
        }
      }
      throw new IllegalArgumentException("Invalid catalog: " + name);
    }
  }

  public FullSearchCatalogFilter(String searchContent,
      String searchCatalog, String searchType) {
    this.searchContent = searchContent;
    this.searchCatalog = Catalog.fromString(searchCatalog);
    this.searchType = SearchType.fromString(searchType);
  }

  @Override
  public boolean filter(RMApp application){
    String targetString;
    switch (searchCatalog){
      case ID:
        targetString = application.getApplicationId().toString();
        break;
      case USER:
        targetString = application.getUser();
        break;
      case QUEUE:
        targetString = application.getQueue();
        break;
      case NAME:
        targetString = application.getName();
        break;
      // Not reached with the four current constants; any constant added later without a case fails
      // here.
      default:
        throw new IllegalArgumentException("Invalid catalog: " + searchCatalog.name());
    }
    // The comparison itself is left to isStringMatched, using the parsed search type.
    return isStringMatched(searchContent, targetString, searchType);
  }
}
