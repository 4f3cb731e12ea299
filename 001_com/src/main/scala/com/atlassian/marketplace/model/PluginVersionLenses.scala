/*
 * Lenses for the screenshot and compatibility lists of PluginVersion; setting either replaces the
 * whole list.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.applicAndThen

trait PluginVersionLenses {
  import scalaz._, Scalaz._

  val screenshots: PluginVersion @> List[Screenshot] =
    Lens.lensu((pv, ss) => pv.copy(screenshots = ss), _.screenshots)
  val compatibilities: PluginVersion @> List[Compatibility] =
    Lens.lensu((pv, compats) => pv.copy(compatibilities = compats), _.compatibilities)

  /**
   * The PluginVersion is wrapped in an applicative F, so plain andThen does not type-check and
   * composition goes through applicAndThen.
   */
  class PimpedApplicLens[A, F[_]: Applicative](l: A @> F[PluginVersion]) {
    val screenshots = applicAndThen(l, PluginVersionLenses.this.screenshots)
    val compatibilities = applicAndThen(l, PluginVersionLenses.this.compatibilities)
  }
}
