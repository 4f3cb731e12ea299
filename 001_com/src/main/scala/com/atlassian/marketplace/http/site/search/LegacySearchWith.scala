package com.atlassian.marketplace.http.site.search

import com.atlassian.marketplace.http._
import scalaz.std.list._
import scalaz.syntax.monad._
import scalaz.Monad

/**
 * Redirects the legacy search with query and product to the simple search.
 */
object LegacySearchWith {
  def apply[M[+_]: Monad: Web]: M[Unit] =
    for {
      q ← Web.firstRqParam[M]("q")
      a ← Web.firstRqParam[M]("product")
      // Absent parameters are left out, "product" becomes "application", and "q" always comes
      // first.
      query = List(q.map("q" → _).toList, a.map("application" → _).toList).join
      r ← Web.movedPermanently[M](URL(SimpleSearch.url).query(query: _*).toString)
    } yield r
}
