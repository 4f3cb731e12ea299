package com.atlassian.marketplace.model

import java.net.URI
import com.atlassian.marketplace._
import scalaz.Scalaz._

/**
 * Links associated with a plugin listing.
 */
case class PluginLinks(
  /** URL of the plugin's home page, if provided. */
  homepage: Option[URI] = None,
  
  /** Studio URL for the plugin, if supported. */
  studio: Option[URI] = None,
  
  /** The URL of the issue tracker for the plugin, if public. */
  issueTracker: Option[URI] = None,
  
  /** URL of the project's public wiki, if available. */
  wiki: Option[URI] = None,
  
  /** URL of the project's public source repository, if available. */
  source: Option[URI] = None,
  
  /** URL of the project's continuous integration server for this plugin, if public. */
  builds: Option[URI] = None,
  
  /** URL of a feed of reviews for this plugin, if any. */
  reviews: Option[URI] = None,

  /** URL of a feed of forum posts for this plugin, if any. */
  forums: Option[URI] = None
) {
  /**
   * Built once on first use. Each Option renders through its Show instance, so a Show[URI] must be
   * in implicit scope here.
   */
  override lazy val toString = "PluginLinks(\n  homepage = %s\n, studio = %s\n, issueTracker = %s\n, wiki = %s\n, source = %s\n, builds = %s\n, reviews = %s\n, forums = %s\n)".format(
      homepage.shows, studio.shows, issueTracker.shows, wiki.shows, source.shows, builds.shows, reviews.shows, forums.shows)
}

object PluginLinks extends PluginLinksLenses {
  /**
   * Delegates to the cached toString, so shows and toString always give the same text and the
   * string is formatted only once.
   */
  implicit lazy val PluginLinksShow = shows[PluginLinks](_.toString)
}
