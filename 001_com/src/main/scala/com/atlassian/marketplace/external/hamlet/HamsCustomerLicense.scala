/*
 * Holds one customer license record as an immutable case class of strings, optional strings and
 * boolean flags, and gives it a multi-line text form. The lazy toString formats every field once,
 * most optional ones through scalaz shows, and the companion's Show instance reuses that text, so
 * both printing paths agree.
 */
package com.atlassian.marketplace.external.hamlet

import scalaz.Show
import scalaz.std.string._
import scalaz.std.option._
import scalaz.syntax.show._

/**
 * Only sen, techEmail, status and the four booleans are always present; every other field may be
 * None.
 */
sealed case class HamsCustomerLicense(sen: String,
                                      serverId: Option[String],
                                      purchaseDate: Option[String],
                                      expiryDate: Option[String],
                                      description: Option[String],
                                      organisation: Option[String],
                                      techEmail: String,
                                      product: Option[String],
                                      productKey: Option[String],
                                      parentProduct: Option[String],
                                      status: String,
                                      licenseType: Option[String],
                                      hostedUrl: Option[String],
                                      platform: Option[String],
                                      marketplaceAddOn: Boolean,
                                      enterprise: Boolean,
                                      hosted: Boolean,
                                      evaluation: Boolean) {
  /**
   * Lazy, so the long string is formatted once per instance on first use; the fields never change,
   * so the cached text stays accurate.
   */
  override lazy val toString: String =
    "HamsCustomerLicense(\n  sen = %s,\n, serverId = %s\n, purchaseDate = %s\n, expiryDate = %s\n, description = %s\n, organisation = %s\n, techEmail = %s\n, product = %s\n, productKey = %s\n, parentProduct = %s\n, status = %s\n, licenseType = %s\n, hostedUrl = %s\n, platform = %s\n, marketplaceAddOn = %s\n, enterprise = %s\n, hosted = %s\n, evaluation = %s\n)".format(
      sen,
      serverId.shows,
      purchaseDate,
      expiryDate,
      description.shows,
      organisation.shows,
      techEmail,
      product.shows,
      productKey.shows,
      parentProduct.shows,
      status,
      licenseType.shows,
      hostedUrl.shows,
      platform.shows,
      marketplaceAddOn,
      enterprise,
      hosted,
      evaluation)
}

object HamsCustomerLicense {
  /**
   * Built from toString, so calling shows on a license yields the same multi-line text.
   */
  implicit lazy val HamsCustomerLicenseShow = Show.showFromToString[HamsCustomerLicense]
}
