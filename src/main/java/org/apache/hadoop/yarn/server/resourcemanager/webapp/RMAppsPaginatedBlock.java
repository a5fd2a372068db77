/*
 * Block for the web apps page that, when pagination is enabled in configuration, asks the client
 * RM service for one page of applications and renders navigation links above the table. fetchData
 * must run before doPagination, because it sets the page number and the start, end and total
 * counts that doPagination reads. Requests can be narrowed by application states, a start-time
 * range and a search.query of the form content@@catalog@@type, which becomes a
 * FullSearchCatalogFilter. With pagination off, fetchData defers to the parent and doPagination
 * renders nothing.
 */
package org.apache.hadoop.yarn.server.resourcemanager.webapp;

import com.google.inject.Inject;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.EnumSet;

import org.apache.commons.lang3.Range;
import org.apache.hadoop.yarn.api.protocolrecords.GetApplicationsRequest;
import org.apache.hadoop.yarn.api.protocolrecords.GetApplicationsResponse;
import org.apache.hadoop.yarn.api.protocolrecords.PaginationRequest;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.resourcemanager.ResourceManager;
import org.apache.hadoop.yarn.webapp.BadRequestException;
import org.apache.hadoop.yarn.webapp.PaginationHandler;

public class RMAppsPaginatedBlock extends RMAppsBlock {

  private PaginationHandler pagination;
  /**
   * Serves both as the app count that turns on the banner and as the page size passed to
   * PaginationHandler.
   */
  private long paginationThreshold;
  private boolean paginationEnabled;
  private int appRetrieveStart;
  private int appRetrieveEnd;
  private int totalAppsCount;
  /**
   * Starts at 1 and is replaced in fetchData by the value derived from page.number.
   */
  private int pageNubmer = 1;

  private ResourceManager rm;

  @Inject
  RMAppsPaginatedBlock(ResourceManager rm, ViewContext ctx) {
    super(rm, ctx);
    this.rm = rm;
    paginationEnabled = rm.getConfig().getBoolean(
        "yarn.resourcemanager.webapp.pagination.enable", false);
    paginationThreshold = rm.getConfig().getLong(
        "yarn.resourcemanager.webapp.pagination.threshold", 5000L);
    // Zero or negative settings fall back to 5000, so the page size is never zero.
    if (paginationThreshold <= 0) {
      paginationThreshold = 5000L;
    }
  }

  @Override
  protected void doPagination(Block html){
    // With threshold 5000 and 4000 apps, no banner is drawn. totalAppsCount stays 0 when the
    // response had no pagination part, which also suppresses the banner.
    if (!paginationEnabled || totalAppsCount < paginationThreshold) {
      return;
    }
    // The threshold is narrowed to int for the handler, so settings above Integer.MAX_VALUE would
    // wrap.
    pagination = new PaginationHandler((int)paginationThreshold, totalAppsCount, String.valueOf(pageNubmer));
    html.h3( "WARNING!  Application pagination is enabled for this page."
        +"  The table below does not contain all Applications."
        + " Searching and Sorting works only for rendered applications."
        + " Showing " + appRetrieveStart + " to " + appRetrieveEnd
        + " out of " + totalAppsCount)
      .p().$style("display:inline-block")
      .a(url("apps", $("app.state"), "?page.number=1"
          + "&search.query=" + $("search.query")), "First")
      .__("")
      .a(url("apps", $("app.state"), "?page.number=" + pagination.prevPage()
          + "&search.query=" + $("search.query")), "Previous")
      .__("")
      .a(url("apps", $("app.state"), "?page.number=" + pagination.nextPage()
          + "&search.query=" + $("search.query")), "Next")
      .__("")
      .a(url("apps", $("app.state"), "?page.number=" + pagination.getMaxPage())
            + "&search.query=" + $("search.query") , "Last")
      .__("")
      .input("jump_to").$style(pagination.getPageStyle()).__()
      .a("goto", url("apps", $("app.state"), "?search.query=" + $("search.query") + "&page.number="), "Go")
      .__("")
      .script().__(pagination.getScript()).__()
      .__("")
    .__();
    // The search widget is added only after the pagination banner, so it also appears only when
    // paging is active.
    html.__(Search.class);
  }

  @Override
  protected void fetchData() throws YarnException, IOException,
      InterruptedException {
    if (!paginationEnabled) {
      super.fetchData();
      return;
    }
    RMAppsUtil appsUtil = new RMAppsUtil();
    GetApplicationsResponse response;
    reqAppStates = EnumSet.noneOf(YarnApplicationState.class);
    final String reqStateString = $("app.state");
    reqAppStates = appsUtil.addAppStates(reqStateString);
    callerUGI = getCallerUGI();
    final GetApplicationsRequest request =
        GetApplicationsRequest.newInstance(reqAppStates);
    // The pagination request is attached using the page number held before this call;
    // setBatchNumber then receives the request together with the page.number parameter, and its
    // return value becomes the new page number.
    PaginationRequest pagrequest =
        PaginationRequest.newInstance(paginationEnabled, pageNubmer);

    request.setPaginationAppRequest(pagrequest);

    String pageNumber = $("page.number");
    pageNubmer = appsUtil.setBatchNumber(request, pageNumber);


    String appStartedTimeBegainStr = $("app.started-time.begin");
    // Begin defaults to 0 and end to Long.MAX_VALUE, so missing parameters give an unbounded
    // range; a begin later than the end is rejected as a bad request.
    long appStartedTimeBegain = 0;
    appStartedTimeBegain = appsUtil.checkAppStartedTimeBegin(appStartedTimeBegainStr,
        appStartedTimeBegain);
    String appStartedTimeEndStr = $("app.started-time.end");
    long appStartedTimeEnd = Long.MAX_VALUE;
    appStartedTimeEnd = appsUtil.checkAppStartedTimeEnd(appStartedTimeEndStr,
        appStartedTimeEnd);
    if (appStartedTimeBegain > appStartedTimeEnd) {
      throw new BadRequestException(
          "app.started-time.end must be greater than app.started-time.begin");
    }
    request.setStartRange(Range.between(appStartedTimeBegain, appStartedTimeEnd));

    String queryString = $("search.query");
    if (queryString != null && !queryString.isEmpty()) {
      // For example, "x@@queue@@T" gives content x, catalog QUEUE and type T. Any other shape,
      // including a trailing empty part that split drops, applies no filter, but an unknown
      // catalog name throws from the filter's constructor.
      String[] querySplit = queryString.split("@@");
      if (querySplit.length == 3 && querySplit[0] != null && !querySplit[0].isEmpty() &&
          querySplit[1] != null && !querySplit[1].isEmpty() &&
          querySplit[2] != null && !querySplit[2].isEmpty()){
        FullSearchCatalogFilter fullSearchCatalogFilter = new FullSearchCatalogFilter(querySplit[0], querySplit[1], querySplit[2]);
        request.setfilter(fullSearchCatalogFilter);
      }
    }

    // Without a caller identity the service is called directly; otherwise the call runs inside
    // doAs, so the service sees the caller as the requesting user.
    if (callerUGI == null) {
      response = rm.getClientRMService().getApplications(request);
    } else {
      response = callerUGI
          .doAs(new PrivilegedExceptionAction<GetApplicationsResponse>() {
            @Override
            public GetApplicationsResponse run() throws Exception {
              return rm.getClientRMService().getApplications(request);
            }
          });
    }

    appReports = response.getApplicationList();

    // The counts change only when the response carries pagination data; otherwise values from an
    // earlier call stay in place.
    if (null != response.getPaginationAppResponse()) {
      appRetrieveStart = response.getPaginationAppResponse().getStartNumber();
      appRetrieveEnd = response.getPaginationAppResponse().getEndNumber();
      totalAppsCount = response.getPaginationAppResponse().getTotalCount();
    }
  }

}
