/*
 * Immutable records describe a marketplace vendor: its id and name, postal address, contact
 * person, bank and tax payment details, plus a separate revenue-share percentage. The address,
 * contact and payment records override toString to print each optional field through scalaz shows,
 * and their companion objects derive a Show from that text, so shows and toString give the same
 * output.
 */
package com.atlassian.marketplace.external.hamlet

import scalaz.Show
import scalaz.Scalaz._

/**
 * No toString override here, so the case-class default prints the nested address, contact and
 * payment records using their own overridden toString.
 */
sealed case class HamsVendor(id: Long, name: String, address: HamsVendorAddress,
                             contact: HamsVendorContact, paymentProperties: HamsVendorPaymentProperties)

sealed case class HamsVendorAddress(address1: String, address2: Option[String],
                                    city: Option[String], state: Option[String],
                                    postcode: Option[String], isoCountryCode: String) {
  /**
   * As a lazy val the text is built once, on first use; the fields are immutable, so it never goes
   * stale. Only the Option fields pass through shows; address1 and isoCountryCode are inserted as
   * plain strings.
   */
  override lazy val toString: String =
    "HamsVendorAddress(\n  address1 = %s\n, address2 = %s\n, city = %s\n, state = %s\n, postcode = %s\n, isoCountryCode = %s\n)".format(
      address1, address2.shows, city.shows, state.shows, postcode.shows, isoCountryCode)
}

object HamsVendorAddress {
  /**
   * Show comes from toString, so shows returns the same multi-line text.
   */
  implicit lazy val HamsVendorAddressShow = Show.showFromToString[HamsVendorAddress]
}

sealed case class HamsVendorContact(email: Option[String], firstName: Option[String], lastName: Option[String]) {
  override lazy val toString: String =
    "HamsVendorContact(email = %s, firstName = %s, lastName = %s)".format(email.shows, firstName.shows, lastName.shows)
}

object HamsVendorContact {
  implicit lazy val HamsVendorContactShow = Show.showFromToString[HamsVendorContact]
}

/**
 * Every field defaults to None, so callers can name only the fields they know, for example just
 * taxId.
 */
sealed case class HamsVendorPaymentProperties(accountName: Option[String] = None, accountAddress: Option[String] = None,
                                              accountIsoCountryCode: Option[String] = None, accountNumberOrIban: Option[String] = None,
                                              swiftCode: Option[String] = None, otherCodeType: Option[String] = None,
                                              otherCodeNumber: Option[String] = None, bankName: Option[String] = None,
                                              bankAddress: Option[String] = None, bankIsoCountryCode: Option[String] = None,
                                              taxId: Option[String] = None, businessId: Option[String] = None,
                                              salesTaxId: Option[String] = None) {
  override lazy val toString: String =
    "HamsVendorPaymentProperties(\n  accountName = %s\n, accountAddress= %s\n, accountIsoCountryCode= %s\n, accountNumberOrIban= %s\n, swiftCode= %s\n, otherCodeType= %s\n, otherCodeNumber= %s\n, bankName= %s\n, bankAddress= %s\n, bankIsoCountryCode= %s\n, taxId= %s\n, businessId= %s\n, salesTaxId= %s\n)".format(
      accountName.shows, accountAddress.shows, accountIsoCountryCode.shows, accountNumberOrIban.shows,
      swiftCode.shows, otherCodeType.shows, otherCodeNumber.shows, bankName.shows, bankAddress.shows,
      bankIsoCountryCode.shows, taxId.shows, businessId.shows, salesTaxId.shows)
}

object HamsVendorPaymentProperties {
  implicit lazy val HamsVendorPaymentPropertiesShow = Show.showFromToString[HamsVendorPaymentProperties]
}

/**
 * The percentage is held as a whole Int, so fractional shares cannot be represented.
 */
sealed case class HamsRevenueShare(id: Long, atlassianRevSharePercentage: Int)
