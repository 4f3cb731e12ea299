package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.{MConfig, MPlugin}
import com.atlassian.marketplace.http.Web
import com.atlassian.marketplace.http.Web._
import com.atlassian.marketplace.http.rest.representations.LinkFactory.imageToLinker
import com.atlassian.marketplace.model._
import scalaz._
import scalaz.std.string._
import scalaz.syntax.monad._
import scalaz.syntax.equal._

object PluginImageRedirect {
  import Plugin.PluginPluginIdentifiers

  /**
   * Looks up the plugin with the given key, then redirects to the plugin's icon.
   */
  def icon[M[+_]: Monad: Web: MConfig: MPlugin]: M[Unit] = apply[M](_.icons.default)

  /**
   * Looks up the plugin with the given key, then redirects to the plugin's tiny icon.
   */
  def tiny[M[+_]: Monad: Web: MConfig: MPlugin]: M[Unit] = apply[M](_.icons.tiny)

  /**
   * Looks up the plugin with the given key, then redirects to the plugin's banner image.
   */
  def banner[M[+_]: Monad: Web: MConfig: MPlugin]: M[Unit] = apply[M](_.banner.map(_.image))

  /**
   * A None from f, such as a plugin without a banner, ends in a pass, as do a missing key or
   * plugin, so no redirect is sent.
   */
  private def apply[M[+_]: Monad: Web: MConfig: MPlugin](f: Plugin => Option[Image]): M[Unit] = for {
    k ← firstRqParam[M]("key").orPass
    plugin ← MPlugin.findPluginByKey[M](k).orPass
    img ← maybePass[M, Image](f(plugin))
    // Of the image's icon links, only the first whose rel is "binary" is used, and its href
    // becomes the redirect target.
    link ← (imageToLinker((plugin, img))(PluginPluginIdentifiers).iconLinksM map { _.find(_.rel === "binary").map(_.href) }).orPass
    _ ← redirect[M](link.toString)
  } yield ()
}
