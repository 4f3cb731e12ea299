/*
 * Immutable record pairing a boxed Long id and a Plugin with a Float sales figure.
 */
package com.atlassian.marketplace.model.mongo

import com.atlassian.marketplace.model._

case class PluginSales(
    _id: java.lang.Long,
    plugin: Plugin,
    recentGrossSales: Float
)
