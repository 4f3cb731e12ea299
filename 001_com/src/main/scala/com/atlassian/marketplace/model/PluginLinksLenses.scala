/*
 * Lenses over the eight optional URI links of PluginLinks, each set by copying PluginLinks with
 * one link replaced, and PimpedLens, which prefixes a lens ending at PluginLinks so each link can
 * be reached from an outer value A.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.URI

trait PluginLinksLenses {
  import scalaz._, Scalaz._

  val homepage: PluginLinks @> Option[URI] = Lens.lensu((pl, uri) => pl.copy(homepage = uri), _.homepage)
  val studio: PluginLinks @> Option[URI] = Lens.lensu((pl, uri) => pl.copy(studio = uri), _.studio)
  val issueTracker: PluginLinks @> Option[URI] = Lens.lensu((pl, uri) => pl.copy(issueTracker = uri), _.issueTracker)
  val wiki: PluginLinks @> Option[URI] = Lens.lensu((pl, uri) => pl.copy(wiki = uri), _.wiki)
  val source: PluginLinks @> Option[URI] = Lens.lensu((pl, uri) => pl.copy(source = uri), _.source)
  val builds: PluginLinks @> Option[URI] = Lens.lensu((pl, uri) => pl.copy(builds = uri), _.builds)
  val reviews: PluginLinks @> Option[URI] = Lens.lensu((pl, uri) => pl.copy(reviews = uri), _.reviews)
  val forums: PluginLinks @> Option[URI] = Lens.lensu((pl, uri) => pl.copy(forums = uri), _.forums)

  /**
   * Each member is the outer lens composed with the matching field lens, so for a lens from Plugin
   * to PluginLinks, homepage reads and writes the Plugin's homepage link in one step.
   */
  class PimpedLens[A](l: A @> PluginLinks) {
    val homepage = l andThen PluginLinksLenses.this.homepage
    val studio = l andThen PluginLinksLenses.this.studio
    val issueTracker = l andThen PluginLinksLenses.this.issueTracker
    val wiki = l andThen PluginLinksLenses.this.wiki
    val source = l andThen PluginLinksLenses.this.source
    val builds = l andThen PluginLinksLenses.this.builds
    val reviews = l andThen PluginLinksLenses.this.reviews
    val forums = l andThen PluginLinksLenses.this.forums
  }
}
