/*
 * Wraps the remote service's HTTP API for vendors, products, pricing, add-ons, revenue share,
 * licenses and contacts, each call returning a deferred IO of a ServiceResult. Every method builds
 * a dispatch request from ServiceClient's request or baseRequest under the "1.0" path, then passes
 * it to an execute variant with a handler mapping status and body to a value. JSON is written and
 * read through lift-json with the implicit formats below. Writes on the private paths send the
 * acting user's name as an onBehalfOf query parameter.
 */
package com.atlassian.marketplace.external.hamlet

import java.text.SimpleDateFormat

import com.atlassian.marketplace.external._
import com.atlassian.marketplace.model._
import dispatch.classic._
import net.liftweb.json._
import org.scala_tools.time.Imports._
import scalaz.effect.IO

private[hamlet] case class HamletClient(config: ServiceConfig) {
  val service = new ServiceClient(config)

  import Serialization.{write => swrite}
  import com.atlassian.marketplace.LocalDateShow
  import scalaz.Scalaz._

  /**
   * Used implicitly by both swrite and extract, so dates go out and come back with milliseconds
   * and a numeric zone offset.
   */
  implicit val formats = new DefaultFormats {
    override def dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
  }

  def findVendorById(id: Long): IO[ServiceResult[Option[HamsVendor]]] = {
    val r = service.request / "1.0" / "private" / "vendor" / id.toString
    // extract throws if the JSON lacks a field HamsVendor requires.
    service.executeGet(r) { body => parse(body).extract[HamsVendor] }
  }

  def createVendor(vendor: HamsVendor, user: User): IO[ServiceResult[Unit]] = {
    // In dispatch classic, << with a string and content type sends it as a POST body.
    val r = service.request / "1.0" / "private" / "vendor" <<? onBehalfOf(user) << (swrite(vendor), "application/json")
    service.executeOK(r)
  }

  def updateVendor(vendor: HamsVendor, user: User): IO[ServiceResult[Unit]] = {
    // <<< sends the string as a PUT body, so the JSON content type is set as a header here.
    val r = service.request / "1.0" / "private" / "vendor" / vendor.id.toString <<? onBehalfOf(user) <:<
      Map("Content-Type" -> "application/json") <<< swrite(vendor)
    service.executeOK(r)
  }

  def getVendorLicenseReport(id: Long, startDateFrom: Option[LocalDate] = None): IO[ServiceResult[Option[VendorLicenseReport]]] = {
    // A None start date adds no startDateFrom, leaving only maxResults=10000; a date is rendered
    // through its Show instance.
    def params(startDateFrom: Option[LocalDate]) =
      startDateFrom.map(d => "startDateFrom" -> d.shows).toList ++
        List("maxResults" -> "10000")

    val r = service.request / "1.0" / "private" / "vendor" / id.toString / "license" <<? params(startDateFrom)
    service.executeGet(r) { body =>
      parse(body).extract[VendorLicenseReport]
    }
  }

  def findProductByKey(key: String): IO[ServiceResult[Option[HamsProduct]]] = {
    val r = service.request / "1.0" / "private" / "product" / key
    service.executeGet(r) { body =>
      parse(body).extract[HamsProduct]
    }
  }

  def findPricingByKey(key: String, all: Boolean): IO[ServiceResult[Option[HamsPricing]]] = {
    // Scalaz Show renders the flag as "true" or "false".
    val r = service.request / "1.0" / "private" / "product" / key / "pricing" <<? Map("all" -> all.shows)
    service.executeGet(r) { body =>
      parse(body).extract[HamsPricing]
    }
  }

  def createAddOn(addon: HamsAddOn, user: User): IO[ServiceResult[Unit]] = {
    val r = service.request / "1.0" / "private" / "addon" <<? onBehalfOf(user) << (swrite(addon), "application/json")
    service.executeOK(r)
  }

  def updateAddOn(addon: HamsAddOn, user: User): IO[ServiceResult[Unit]] = {
    val r = service.request / "1.0" / "private" / "addon" / addon.key <<? onBehalfOf(user) <:<
      Map("Content-Type" -> "application/json") <<< swrite(addon)
    service.executeOK(r)
  }

  def disableAddOn(key : String, user: User): IO[ServiceResult[Unit]] = {
    // POST with no body; the path segment alone names the action.
    val r =  (service.request / "1.0" / "private" / "addon" / key / "disable" <<? onBehalfOf(user)).POST
    service.executeOK(r)
  }

  def enableAddOn(key : String, user: User): IO[ServiceResult[Unit]] = {
    val r =  (service.request / "1.0" / "private" / "addon" / key / "enable" <<? onBehalfOf(user)).POST
    service.executeOK(r)
  }

  def findRevenueShareByVendorId(id: Long): IO[ServiceResult[Option[HamsRevenueShare]]] = {
    val r = service.request / "1.0" / "private" / "vendor" / id.toString / "atlassianRevSharePercentage"
    service.executeGet(r) { body => parse(body).extract[HamsRevenueShare] }
  }

  def updateRevenueShare(revenueShare: HamsRevenueShare, user: User): IO[ServiceResult[Unit]] = {
    val r = service.request / "1.0" / "private" / "vendor" / revenueShare.id.toString / "atlassianRevSharePercentage" <<? onBehalfOf(user) <:<
      Map("Content-Type" -> "application/json") <<< swrite(revenueShare)
    service.executeOK(r)
  }

  def importLicense(key: String, license: HamsLicenseImport, user: User):
    IO[ServiceResult[HamsLicenseImportResult]] = {
    val r = service.request / "1.0" / "private" / "license" / key / "import" <<? onBehalfOf(user) << (swrite(license), "application/json")
    // Keeps the status so callers can tell a clean import (200) from a conflict (409); both bodies
    // are parsed as the same data type.
    def result(body: String, status: Int) = HamsLicenseImportResult(status, parse(body).extract[HamsLicenseImportResultData])
    service.execute(r) {
      case (200, body) => result(body(), 200)
      case (409, body) => result(body(), 409)
    }
  }

  def getLicenseSummaryETag(sen: String): IO[ServiceResult[Option[String]]] = {
    // HEAD fetches headers only; getFirstHeader can return null when no ETag is sent, so Option
    // turns that case into None, just like a 404.
    val r = (service.baseRequest / "1.0" / "public" / "license" / sen).HEAD
    service.executeWithFullResponse(r) {
      case (200, r, _, _) => Option(r.getFirstHeader("ETag")).map(_.getValue)
      case (404, _, _, _) => none
    }
  }

  def findLicenses(sen: String, credentials: ServiceCredentials): IO[ServiceResult[Option[HamsLicenseQueryResult]]] = {
    // as_! attaches basic-auth credentials from the caller instead of any defaults.
    val r = (service.baseRequest / "1.0" / "public" / "license" / sen).as_!(credentials.username, credentials.password)
    service.executeWithFullResponse(r) {
      // A 200 reply with no ETag yields None and skips parsing, because the for-comprehension
      // stops at the missing header.
      case (200, r, _, body) => for {
          etag <- Option(r.getFirstHeader("ETag")).map(_.getValue)
        } yield HamsLicenseQueryResult(parse(body()).extract[HamsLicenseQueryResultData], etag)
      case (404, _, _, _) => none
    }
  }

  def findCustomerLicenses(queryString: String): IO[ServiceResult[List[HamsCustomerLicense]]] = {
    val r = service.request / "1.0" / "private" / "customer" / "search" / queryString
    service.execute(r) {
      // Only 200 is handled here; any other status is left to ServiceClient.execute.
      case (200, body) => parse(body()).extract[List[HamsCustomerLicense]]
    }
  }

  def createContact(contact: HamsContact): IO[ServiceResult[Unit]] = {
    // Public path with no onBehalfOf user, posted as JSON.
    val r = service.baseRequest / "1.0" / "public" / "contact" << (swrite(contact), "application/json")
    service.executeOK(r)
  }

  /**
   * Single query pair added with <<? by every write on the private paths.
   */
  def onBehalfOf(user: User) =
    List("onBehalfOf" -> user.username)
}
