package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.model._
import java.net.URI

/**
 * Version info that is specific to a Marketplace type.
 */
case class MarketplaceInfo(
  marketplaceType: MarketplaceType,
  pluginSystemVersion: PluginSystemVersion,
  stableRelease: Boolean,
  deployable: Boolean,
  supportType: SupportType,
  binaryUrl: Option[URI]
)
