/*
 * Lists the operations a search backend provides, each an IO action that reads an environment S,
 * plus a summoner that returns the implicit instance for S.
 */
package com.atlassian.marketplace.search

import com.atlassian.marketplace.model._
import scalaz.Kleisli
import scalaz.effect.IO

trait Search[S] {
  def findPlugins(params: SearchParams): Kleisli[IO,S,SearchResult]
  def reindex: Kleisli[IO,S,Unit]
  def update(plugin: Plugin): Kleisli[IO,S,Unit]
  def remove(plugin: Plugin): Kleisli[IO,S,Unit]
}

object Search {
  def apply[S:Search]: Search[S] = implicitly[Search[S]]
}
