/*
 * Pairs a cursor of plugin and version pairs with an optional suggestion, and gives results a
 * Monoid so several can be combined into one.
 */
package com.atlassian.marketplace.search

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.model._

case class SearchResult(
  pvs: Cursor[(Plugin, PluginVersion)],
  suggestion: Option[String]
)

object SearchResult {
  import scalaz.Monoid
  import scalaz.std.option._
  import scalaz.std.string._
  import scalaz.syntax.monoid._

  implicit lazy val SearchResultMonoid: Monoid[SearchResult] = new Monoid[SearchResult] {
    def append(x: SearchResult, y: => SearchResult): SearchResult =
      // Cursors append through their own monoid; the suggestion keeps x's when present and falls
      // back to y's only when x has none.
      SearchResult(x.pvs |+| y.pvs, x.suggestion.orElse(y.suggestion))
    def zero: SearchResult =
      SearchResult(mzero[Cursor[(Plugin, PluginVersion)]], mzero[Option[String]])
  }
}
