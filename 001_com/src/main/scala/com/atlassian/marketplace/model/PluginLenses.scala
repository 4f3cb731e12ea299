/*
 * Scalaz lenses over Plugin fields, each setting by copying the Plugin with one field replaced, so
 * the input Plugin stays unchanged. The version lens is keyed by build number and reads through
 * the Plugin's own version lookup.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.external.hamlet._
import com.atlassian.marketplace.model.Plugin.BuildNumber

trait PluginLenses {
  import scalaz._, Scalaz._

  val name: Plugin @> String = Lens.lensu((p, n) => p.copy(name = n), _.name)
  val vendorId: Plugin @> Vendor.Id = Lens.lensu((p, v) => p.copy(vendorId = Vendor.Id(v)), _.vendorId)
  /**
   * Setting replaces the whole category list rather than merging into it.
   */
  val categories: Plugin @> List[String] = Lens.lensu((p, ls) => p.copy(categories = ls), _.categories)
  val marketingLabels: Plugin @> List[String] = Lens.lensu((p, ls) => p.copy(marketingLabels = ls), _.marketingLabels)
  val links: Plugin @> PluginLinks = Lens.lensu((p, pl) => p.copy(links = pl), _.links)
  val googleAnalyticsId: Plugin @> Option[String] = Lens.lensu((p, gaid) => p.copy(googleAnalyticsId = gaid),
    _.googleAnalyticsId)
  val summary: Plugin @> Option[String] = Lens.lensu((p, os) => p.copy(summary = os), _.summary)
  val description: Plugin @> Option[String] = Lens.lensu((p, od) => p.copy(description = od), _.description)
  val lastModified: Plugin @> Option[Modification] = Lens.lensu((p, olm) => p.copy(lastModified = olm), _.lastModified)
  val approval: Plugin @> PluginApproval = Lens.lensu((p, a) => p.copy(approval = a), _.approval)
  val version: BuildNumber => Plugin @> Option[PluginVersion] =
    // Setting Some(pv) drops every version whose build number equals bn and prepends pv, so
    // versions [b1, b2] set at b2 become [pv, b1]. Setting None returns the Plugin unchanged and
    // never removes a version.
    bn => Lens.lensu(
      (p, pvo) => pvo.map(pv => p.copy(versions = pv :: p.versions.filter(_.buildNumber =/= bn))).getOrElse(p),
      _.version(bn)
    )
  val icons: Plugin @> Icons = Lens.lensu((p, i) => p.copy(icons = i), _.icons)
  val banner: Plugin @> Option[PluginBanner] = Lens.lensu((p, b) => p.copy(banner = b), _.banner)
  val draftHamsAddOn: Plugin @> Option[HamsAddOn] = Lens.lensu((p, b) => p.copy(draftHamsAddOn = b), _.draftHamsAddOn)
}
