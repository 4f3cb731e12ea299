package com.atlassian.marketplace.http.site.search

import com.atlassian.marketplace.http._
import com.atlassian.marketplace.http.Web.toWebOptionOps
import com.atlassian.marketplace.http.site.plugins._
import scalaz.syntax.monad._
import scalaz.Monad

/**
 * Redirects the legacy search by application key to the plugins of that application.
 */
object LegacySearchBy {
  def apply[M[+_]: Monad: Web]: M[Unit] =
    // Only the first "key" value is used; any further values are ignored.
    Web.firstRqParam[M]("key").orPass >>= (k ⇒ Web.movedPermanently[M](PluginsByApp.url(k)))
}
