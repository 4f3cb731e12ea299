package com.atlassian.marketplace.external.hamlet

import com.atlassian.marketplace.external.{ServiceCredentials, ServiceError, ServiceGeneralError}
import com.atlassian.marketplace.model._
import org.joda.time.LocalDate
import scalaz._
import scalaz.Scalaz._
import scalaz.effect.IO
import com.atlassian.marketplace.{ContextIOResult, liftK, pointK}

/**
 * Operations on pricing, add-ons, vendors and licenses. Every method returns a ContextIOResult, so
 * nothing runs until a context of type C is supplied.
 */
trait Hamlet[C] {

  /**
   * Returns data about pricing and licensing, if any, associated with the specified product. The value is None if there
   * is no such data; any error is indicated by a failed [[com.atlassian.marketplace.external.ServiceResult]].
   */
  def findPricingByKey(key: String, all: Boolean = false): ContextIOResult[C, Option[HamsPricing]]

  /**
   * Returns data about pricing and licensing, if any, associated with the specified plugin. The value is None if there
   * is no such data or the plugin has no Marketplace-enabled version; any error is indicated by a failed
   * [[com.atlassian.marketplace.external.ServiceResult]].
   */
  def findPricingByPlugin[P: PluginIdentifier : PluginVersionsIdentifier]
    (plugin: P, all: Boolean = false): ContextIOResult[C, Option[HamsPricing]] =
    // No remote lookup is made for a plugin without a Marketplace-enabled version. Callers then
    // get the same None as for a product with no pricing data.
    if (Plugin.hasMarketplaceEnabledVersion(plugin))
      findPricingByKey(Plugin.getKey(plugin), all)
    else
      // A successful None lifted into the context, so the C passed in is never used on this path.
      liftK(none[HamsPricing].success[ServiceError].point[IO])

  /**
   * Creates or updates a Marketplace add-on, depending on whether pricing data already exists for its key.
   *
   * This operation is idempotent.
   *
   * @param newAddOn New add-on data.
   * @param user User performing this action.
   */
  def createOrUpdateAddOn(newAddOn : HamsAddOn, user : User): ContextIOResult[C, Unit] =
    // The lookup decides whether to create or update. If the lookup fails, its error is returned
    // and no write is attempted. The read and the write are separate calls, not one step.
    for {
      // Only `all = false` is queried here, so existence is judged on that default view.
      queryPricing <- findPricingByKey(newAddOn.key)
      result <- queryPricing.fold[ContextIOResult[C, Unit]](
        err => pointK(err.fail[Unit]),
        existingData => existingData.cata(
          some = x => updateAddOn(newAddOn, user),
          none = createAddOn(newAddOn, user)
        )
      )
    } yield result

  /**
   * Look up vendor data by ID.
   */
  def findVendorById(id: Long): ContextIOResult[C, Option[HamsVendor]]

  /**
   * Creates a new vendor.
   * @param vendor New vendor data.
   * @param user User performing this action.
   */
  def createVendor(vendor: HamsVendor, user: User): ContextIOResult[C, Unit]

  /**
   * Updates an existing vendor.
   * @param vendor Updated vendor data.
   * @param user User performing this action.
   */
  def updateVendor(vendor: HamsVendor, user: User): ContextIOResult[C, Unit]

  /**
   * Creates or updates a vendor.
   *
   * See [[createVendor()]] and [[updateVendor()]].
   *
   * This operation is idempotent.
   *
   * @param newData New vendor data.
   * @param user    User performing this action.
   */
  def createOrUpdatePaymentDetails(newData: HamsVendor, user: User): ContextIOResult[C, Unit] =
    // This has the same read-then-write shape as createOrUpdateAddOn, keyed by vendor id: update
    // if findVendorById finds data, create if it returns None, and no write if the lookup fails.
    for {
      queryVendor <- findVendorById(newData.id)
      result <- queryVendor.fold[ContextIOResult[C, Unit]](
        err => pointK(err.fail[Unit]),
        existingData => existingData.cata(
          some = x => updateVendor(newData, user),
          none = createVendor(newData, user)
        )
      )
    } yield result

  /**
   * Returns the license report for a vendor.
   * @param id Vendor ID.
   * @param startDateFrom Optional start date for sale transactions.
   */
  def getVendorLicenseReport(id: Long, startDateFrom: Option[LocalDate] = None): ContextIOResult[C, Option[VendorLicenseReport]]

  /**
   * Gets information about a product.
   * @param key Add-on key.
   */
  def findProductByKey(key: String): ContextIOResult[C, Option[HamsProduct]]

  /**
   * Look up pricing data by add-on key.
   */
  def requirePricingByKey(key: String, all: Boolean = false): ContextIOResult[C, HamsPricing] =
    // None becomes a failure, "Required pricing was not found". Callers therefore get either
    // pricing or an error, and errors from the lookup pass through unchanged.
    findPricingByKey(key, all) map { _.fold(
      e => e.fail[HamsPricing],
      optValue =>
        optValue.cata(
          some = pricing => pricing.success[ServiceGeneralError],
          none = ServiceGeneralError("Required pricing was not found").fail[HamsPricing])) }

  /**
   * Create a new Marketplace add-on.
   * @param addOn Add-on metadata.
   * @param user User performing this action.
   */
  def createAddOn(addOn: HamsAddOn, user: User): ContextIOResult[C, Unit]

  /**
   * Updates an existing Marketplace add-on.
   * @param addOn Add-on metadata.
   * @param user User performing this action.
   */
  def updateAddOn(addOn: HamsAddOn, user: User): ContextIOResult[C, Unit]

  /**
   * Disable a Marketplace add-on.
   * @param key Add-on key.
   * @param user User performing this action.
   */
  def disableAddOn(key: String, user: User): ContextIOResult[C, Unit]

  /**
   * Enable a previously disabled Marketplace add-on.
   * @param key Add-on key.
   * @param user User performing this action.
   */
  def enableAddOn(key: String, user: User): ContextIOResult[C, Unit]

  /**
   * Look up revenue share data for a vendor.
   *
   * `None` means no revshare configuration exists for the vendor.
   *
   * @param id Vendor ID.
   */
  def findRevenueShareByVendorId(id: Long): ContextIOResult[C, Option[HamsRevenueShare]]

  /**
   * Creates or updates revenue share data.
   * @param revenueShare revenue share data.
   * @param user User performing this action.
   */
  def updateRevenueShare(revenueShare: HamsRevenueShare, user: User): ContextIOResult[C, Unit]

  /**
   * Imports a new license.
   *
   * @param key the app key
   * @param license import data
   * @param user User performing this action.
   */
  def importLicense(key: String, license: HamsLicenseImport, user: User): ContextIOResult[C, HamsLicenseImportResult]

  /**
   * Gets the ETag describing the most recent change to licenses.
   */
  def getLicenseSummaryETag(key: String): ContextIOResult[C, Option[String]]

  /**
   * Returns licenses, if any.
   * @param credentials credentials used for the request.
   */
  def findLicenses(key: String, credentials: ServiceCredentials): ContextIOResult[C, Option[HamsLicenseQueryResult]]

  /**
   * Look up customer licenses matching a query string.
   */
  def findCustomerLicenses(queryString: String): ContextIOResult[C, List[HamsCustomerLicense]]

  /**
   * Create a new contact.
   */
  def createContact(contact: HamsContact): ContextIOResult[C, Unit]
}

/**
 * Summoner: `Hamlet[C]` returns the implicit instance in scope for C.
 */
object Hamlet {
  def apply[C : Hamlet] = implicitly[Hamlet[C]]
}
