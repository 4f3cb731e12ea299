/*
 * Declares a store, parameterised by a context type C, for plugin and category queries tied to an
 * application id. Each query is a Kleisli that reads C and yields either an IO count or a StreamT
 * over IO of results. The companion's apply summons the implicit instance.
 */
package com.atlassian.marketplace.model

import scalaz.{Kleisli, StreamT}
import scalaz.OptionT._
import scalaz.effect.IO
import scalaz.std.option.optionSyntax._
import scalaz.std.stream.streamSyntax._
import scalaz.syntax.monad._

trait ApplicationPluginsStore[C] { self =>

  /**
   * Returns the number of plugins compatible with a given application.
   */
  def numberOfPluginsForApplication(app: Long): Kleisli[IO, C, Int]

  def findCategoriesForApplication(a: Long): Kleisli[({type f[+a] = StreamT[IO, a]})#f, C, String]
  def findSupportedPlugins(a: Long, bn: Long): Kleisli[({type f[+a] = StreamT[IO, a]})#f, C, Plugin]
  /**
   * The filters default to empty sets, no build number and false, so callers may pass just the
   * application id.
   */
  def findPluginsForApplication(a: Long, ls: Set[String] = Set(), mls: Set[String] = Set(), bn: Option[Long] = None, u: Boolean = false): Kleisli[({type f[+a] = StreamT[IO, a]})#f, C, Plugin]
  def findCompatiblePlugins(a: Long, bn: Long, p: Option[String] = None): Kleisli[({type f[+a] = StreamT[IO, a]})#f, C, Plugin]
}

object ApplicationPluginsStore {
  def apply[C: ApplicationPluginsStore]: ApplicationPluginsStore[C] = implicitly[ApplicationPluginsStore[C]]
}
