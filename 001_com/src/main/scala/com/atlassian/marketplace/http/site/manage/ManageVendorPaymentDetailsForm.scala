package com.atlassian.marketplace.http.site.manage

import com.atlassian.marketplace.http._
import com.atlassian.marketplace.model._
import scalaz.syntax.show._

object ManageVendorPaymentDetailsForm {
  val pathTemplate = "/manage/vendors/:id/paymentdetails"

  /**
   * The shown id is encoded before substitution, so it fills only the ":id" segment.
   */
  def url(id: Vendor.Id): String = pathTemplate.replace(":id", urlEncode(id.shows))
}
