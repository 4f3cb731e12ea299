/*
 * Binds a HamletClient into a service context and supplies the implicit Hamlet[HamletContext],
 * which performs each operation by calling that client. Contexts are built inside IO, so init and
 * withHamletContext create a new client each time the resulting IO runs. Each operation hands a
 * client call to wrapClient together with a label naming the operation and its main identifying
 * argument. Callers resolve Hamlet[HamletContext] implicitly and can reach other context types
 * through DeriveHamlet.
 */
package com.atlassian.marketplace.external.hamlet

import com.atlassian.marketplace.external.{ServiceConfig, ServiceContext, ServiceCredentials, ServiceWrapper}
import com.atlassian.marketplace.model._
import org.joda.time.LocalDate
import scalaz._
import scalaz.Scalaz._
import scalaz.effect.IO
import com.atlassian.marketplace.LocalDateShow

/**
 * A self-contained implementation of Hamlet operations based on [[HamletClient]].
 */
case class HamletContext (val client: HamletClient) extends ServiceContext[HamletClient]
{
  /**
   * Every HamletContext returns this same name, whatever its configuration.
   */
  def serviceName: String = "Hamlet"
}

object HamletContext
{
  /** The context that `Hamlet[HamletKleisli]` operations are run with. */
  type HamletKleisli = HamletContext

  /**
   * Constructs a context instance given an explicit configuration.
   */
  def init(config: ServiceConfig): IO[HamletContext] = IO { HamletContext(new HamletClient(config)) }

  /**
   * Convenience method for executing a block of code with Hamlet operations, constructing a context from an explicit
   * configuration.
   */
  def withHamletContext[A](config: ServiceConfig)(function: HamletContext => IO[A]): IO[A] =
    // init runs before function, so the client is constructed inside the IO; running the returned
    // IO twice builds two separate clients and contexts.
    init(config).flatMap(function)
  
  /**
   * This is the instance resolved by Hamlet[HamletContext] and by DeriveHamlet.apply when A is
   * HamletContext. ServiceWrapper supplies wrapClient, which receives each client call and its
   * label.
   */
  implicit val HamletImpl: Hamlet[HamletContext] =
    new Hamlet[HamletContext] with ServiceWrapper[HamletContext, HamletClient]
  {
    def findVendorById(id: Long) =
      // shows renders the Long through its Show instance, so id 42 yields the label
      // findVendorById(42).
      wrapClient(_.findVendorById(id))("findVendorById(%s)".format(id.shows))
    def createVendor(vendor: HamsVendor, user: User) =
      wrapClient(_.createVendor(vendor, user))("createVendor(%s)".format(vendor.id.shows))
    def updateVendor(vendor: HamsVendor, user: User) =
      wrapClient(_.updateVendor(vendor, user))("updateVendor(%s)".format(vendor.id.shows))
    def getVendorLicenseReport(id: Long, startDateFrom: Option[LocalDate]) =
      // The Option is rendered through Show, which the imported LocalDateShow provides for
      // LocalDate, so both a present and an absent start date appear in the label.
      wrapClient(_.getVendorLicenseReport(id, startDateFrom))("getVendorLicenseReport(%s, %s)".format(id.shows, startDateFrom.shows))
    def findProductByKey(key: String) =
      wrapClient(_.findProductByKey(key))("findProductByKey(%s)".format(key))
    def findPricingByKey(key: String, all: Boolean = false) =
      // The label leaves out all, so lookups with all set to true and to false are labelled alike.
      wrapClient(_.findPricingByKey(key, all))("findPricingByKey(%s)".format(key))
    def createAddOn(addOn: HamsAddOn, user: User) =
      wrapClient(_.createAddOn(addOn, user))("createAddOn(%s)".format(addOn.key))
    def updateAddOn(addOn: HamsAddOn, user: User) =
      wrapClient(_.updateAddOn(addOn, user))("updateAddOn(%s)".format(addOn.key))
    def disableAddOn(key: String, user: User) =
      wrapClient(_.disableAddOn(key, user))("disableAddOn(%s)".format(key))
    def enableAddOn(key: String, user: User) =
      wrapClient(_.enableAddOn(key, user))("enableAddOn(%s)".format(key))
    def findRevenueShareByVendorId(id: Long) =
      wrapClient(_.findRevenueShareByVendorId(id))("findRevenueShareByVendorId(%s)".format(id.shows))
    def updateRevenueShare(revenueShare: HamsRevenueShare, user: User) =
      // Labelled by the revenue share's own id rather than by the user.
      wrapClient(_.updateRevenueShare(revenueShare, user))("updateRevenueShare(%s)".format(revenueShare.id.shows))
    def importLicense(key: String, license: HamsLicenseImport, user: User) =
      wrapClient(_.importLicense(key, license, user))("importLicense(%s)".format(key))
    def getLicenseSummaryETag(sen: String) =
      wrapClient(_.getLicenseSummaryETag(sen))("getLicenseSummaryETag(%s)".format(sen))
    def findLicenses(sen: String, credentials: ServiceCredentials) =
      // Only sen appears in the label; the credentials go to the client but are kept out of the
      // label.
      wrapClient(_.findLicenses(sen, credentials))("findLicenses(%s)".format(sen))
    def findCustomerLicenses(queryString: String) =
      // The query string is inserted verbatim, so the label grows with the length of the query.
      wrapClient(_.findCustomerLicenses(queryString))("findCustomerLicenses(%s)".format(queryString))
    def createContact(contact: HamsContact) =
      // Contacts are labelled by email, the only HamsContact field read here.
      wrapClient(_.createContact(contact))("createContact(%s)".format(contact.email))
  }
}
