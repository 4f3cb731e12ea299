package com.atlassian.marketplace.model

/** Type class for data types that can be unambiguously mapped to a single Vendor.
  */
trait PluginVendorIdentifier[T] {
  /**
   * Each value maps to exactly one vendor, so the result is never optional.
   */
  def getVendorId(plugin: T): Vendor.Id
}
