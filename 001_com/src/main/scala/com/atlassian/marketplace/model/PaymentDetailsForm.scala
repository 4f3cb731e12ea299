/*
 * Groups the vendor address, contact and payment properties collected for a submission. Its cached
 * toString renders each part through the Show instances imported from those types' companions, and
 * the companion's Show reuses that toString.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.external.hamlet._

import scalaz.Show

case class PaymentDetailsForm(address: HamsVendorAddress,
                              contact: HamsVendorContact,
                              paymentProperties: HamsVendorPaymentProperties) {
  import HamsVendorAddress._
  import HamsVendorContact._
  import HamsVendorPaymentProperties._
  import scalaz.syntax.show._

  override lazy val toString: String =
    "PaymentDetailsForm(\n  address = %s\n, contact = %s\n, paymentProperties = %s\n)".format(
      address.shows,
      contact.shows,
      paymentProperties.shows)
}

object PaymentDetailsForm {
  implicit lazy val PaymentDetailsFormShow: Show[PaymentDetailsForm] =
    Show.showFromToString
}
