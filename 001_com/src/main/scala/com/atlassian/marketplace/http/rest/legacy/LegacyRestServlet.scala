package com.atlassian.marketplace.http.rest.legacy

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.stats.DownloadTallyStore
import com.atlassian.marketplace.model
import com.atlassian.marketplace.search.Search
import com.atlassian.marketplace.auth.Authentication
import com.atlassian.marketplace.external.hamlet.{Hamlet, HamletCache}

import org.scalatra.ScalatraServlet

object LegacyRestServlet {
  /**
   * C ties every store and service to one context type, so the compiler rejects mixing components
   * built for different contexts.
   */
  def apply[C](
    context: C,
    connectionManager: ConnectionManager[C],
    search: Search[C],
    pluginStore: PluginStore[C],
    downloadTallyStore: DownloadTallyStore[C],
    applicationStore: ApplicationStore[C],
    applicationPluginsStore: ApplicationPluginsStore[C],
    vendorStore: VendorStore[C],
    configManager: ConfigManager[C],
    userStore: UserStore[C],
    authentication: Authentication[C],
    hamlet: Hamlet[C],
    cache: HamletCache[C],
    dataCollectionStore: model.DataCollectionStore[C],
    searchHistoryStore: model.SearchHistoryStore[C]
  ): ScalatraServlet =
    // Each call creates a new servlet instance.
    new ScalatraServlet {}
}
