/*
 * A lens from a DownloadTallyWrapper to the optional Plugin inside its value, set by copying both
 * the wrapper and the value.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.model.stats.DownloadTallyWrapper

trait DownloadTallyLenses {
  import scalaz._, Scalaz._

  val plugin: DownloadTallyWrapper @> Option[Plugin] = Lens.lensu(
    (dltw, p) => dltw.copy(value = dltw.value.copy(plugin = p)),
    _.value.plugin
  )
}
