package com.atlassian.marketplace.http.site.search

import com.atlassian.marketplace.http._

/**
 * Redirects the legacy category search to the advanced search.
 */
object LegacyCategorySearch {
  def apply[M[+_]: Web]: M[Unit] =
    // No request parameters are read, so none carry over to the target.
    Web.movedPermanently(AdvancedSearch.url)
}
