/*
 * Models monthly plugin licensing summaries as nested version and plugin counts, keyed by
 * marketplace type and application, and defines a typeclass for streaming them out of a context C.
 * A store for one context can be reused for another by supplying a function from the new context
 * to the old one.
 */
package com.atlassian.marketplace.model.stats

import java.util.Date

import com.atlassian.marketplace.StreamIO
import com.atlassian.marketplace.model.Application
import scalaz.{@@, Kleisli}

/**
 * Monthly summary statistics about plugin licensing.
 */
sealed case class AggregatePluginStats(
  month: Date,
  versions: Int,
  plugins: Int,
  marketplaceTypes: Map[String, LicenseCount],
  applications: Map[Application.Id, ApplicationCount],
  pluginsAdded: PluginsAddedCount
)

sealed case class LicenseCount(
  versions: Int,
  plugins: Int
)

sealed case class ApplicationCount(
  versions: Int,
  plugins: Int,
  marketplaceTypes: Map[String, LicenseCount]
)

sealed case class PluginsAddedCount(
  versions: Int,
  plugins: Int,
  applications: Map[Application.Id, ApplicationCount]
)

/* Phantom type for tagged ID type */
sealed case class AggregatePluginStatsWrapper(value: AggregatePluginStats)
object AggregatePluginStatsWrapper {
  /**
   * A Long tagged with the wrapper type, so these ids can't be passed where a plain Long or
   * another tagged id is expected.
   */
  type Id = Long @@ AggregatePluginStatsWrapper
}

trait AggregatePluginStatsStore[C] {
  def findAll: Kleisli[StreamIO, C, AggregatePluginStats]
}

object AggregatePluginStatsStore {
  def apply[C: AggregatePluginStatsStore]: AggregatePluginStatsStore[C] = implicitly[AggregatePluginStatsStore[C]]
}

trait DeriveAggregatePluginStatsStore[B, A] extends AggregatePluginStatsStore[B] {
  implicit def A: AggregatePluginStatsStore[A]
  def derive: B => A

  /**
   * Each run maps the B context through derive, then delegates to A's findAll.
   */
  def findAll: Kleisli[StreamIO, B, AggregatePluginStats] = Kleisli { b => A.findAll(derive(b)) }
}

object DeriveAggregatePluginStatsStore {
  /**
   * For example, given a store for A, passing a function from B to A yields a store for B.
   */
  def apply[A, B](f: B => A)(implicit A0: AggregatePluginStatsStore[A]): AggregatePluginStatsStore[B] =
    new DeriveAggregatePluginStatsStore[B, A] {
      val A = A0
      val derive = f
    }
}
