/*
 * Describes a fetch of a vendor's license report by id, whose continuation receives either a
 * ServiceError or an optional report.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.external._
import com.atlassian.marketplace.external.hamlet._
import scalaz.Validation

case class GetHamsVendorLicenseReport[A](id: Long, f: Validation[ServiceError, Option[VendorLicenseReport]] => A)
  extends HamletExpr[A]
