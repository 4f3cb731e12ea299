/*
 * Adapts a search that needs an environment A into one taking B: each operation maps the incoming
 * B through derive, then runs A's matching operation on the result.
 */
package com.atlassian.marketplace.search

import com.atlassian.marketplace.model._
import scalaz.Kleisli
import scalaz.effect.IO

trait DeriveSearch[B,A] extends Search[B] {
  protected val A : Search[A]
  protected val derive: B => A

  def findPlugins(params: SearchParams): Kleisli[IO,B,SearchResult] =
    Kleisli { s => A.findPlugins(params).run(derive(s)) }

  val reindex: Kleisli[IO,B,Unit] =
    Kleisli { s => A.reindex.run(derive(s)) }

  def update(plugin: Plugin): Kleisli[IO,B,Unit] =
    Kleisli { s => A.update(plugin).run(derive(s)) }

  def remove(plugin: Plugin): Kleisli[IO,B,Unit] =
    Kleisli { s => A.remove(plugin).run(derive(s)) }
}

object DeriveSearch {
  /**
   * Type parameters are ordered A then B, the reverse of the trait; f converts the caller's B into
   * the wrapped search's A.
   */
  def apply[A,B](f: B => A, search: Search[A]):Search[B] =
    new DeriveSearch[B,A] {
      val A = search
      val derive = f
    }
}
