/*
 * Drives the Hamlet client and HamletCache against a stubs.hams server on a free port. The single
 * test creates a vendor and an add-on and reads them back, both directly and through the cache. It
 * then checks that cached pricing keeps the old price until the cache is told of the add-on
 * change. The client's calls are Kleisli arrows over a HamletContext and the cache's are over a
 * HamletCacheContext. Each cache lookup takes the client's own lookup, already run on the client
 * context, as an argument, and both contexts exist only inside the nested with-blocks.
 */
package com.atlassian.marketplace.external.hamlet

import com.atlassian.marketplace.AbsoluteURI
import com.atlassian.marketplace.external._
import com.atlassian.marketplace.model.User
import net.liftweb.json.{ JObject, parse }
import org.junit.Test
import org.junit.Assert._
import scalaz._, Scalaz._
import scalaz.effect.IO

/** The client and its cache, opened as the program opens them, against the HAMS stand-in (stubs.hams). */
class HamletTest {
  /**
   * Price tiers the server is built with: only tier id 1, for 10 units, exists, so pricing items
   * must name tier 1, and an update naming tier 2 is refused below.
   */
  val tiers = """{"jira": {"item": [{"id": 1, "unitDescription": "10 Users", "usdAmount": 10, "unitCount": 10,
    "enterprise": false, "starter": false, "saleType": "NEW", "licenseType": "COMMERCIAL"}], "expertDiscountOptOut": false}}"""
  val user = User(1L, "admin", "admin@example.com", "A", "Admin", "A Admin")
  val vendor = HamsVendor(5, "Vendor", HamsVendorAddress("1 Street", None, Some("Sydney"), None, None, "AU"),
    HamsVendorContact(Some("v@example.com"), None, None), HamsVendorPaymentProperties(taxId = Some("T1")))
  /**
   * Add-on a.b of vendor 5 with one pricing item for the given tier id and dollar amount.
   */
  def addOn(tier: Long, usd: Float) = HamsAddOn("a.b", "Add-on", "jira", 5, 1, Some("Does b"), false, List(HamsAddOnPricingItem(tier, usd)), None)

  @Test def createsVendorAndAddOnAndReadsThemBackThroughTheCache(): Unit = {
    // Port 0 binds any free port, which the service URI reads back from the server's address.
    val server = new stubs.hams.Hams(parse(tiers).asInstanceOf[JObject]).start(0)
    val config = ServiceConfig(AbsoluteURI("http://127.0.0.1:" + server.getAddress.getPort).toOption.get,
      Some(ServiceCredentials("marketplace", "marketplace")), 10000, 25000)
    val (h, c) = (Hamlet[HamletContext], HamletCache[HamletCacheContext])
    try HamletContext.withHamletContext(config) { hc =>
      HamletCacheContext.withHamletCacheContext(HamletCacheConfig()) { cc => IO {
        def run[A](k: Kleisli[IO, HamletContext, A]) = k.run(hc).unsafePerformIO
        // Reads pricing through the cache, handing it the client's pricing read, and keeps
        // (usdAmount, unitCount) pairs: tier 1 at 20 dollars gives Some(List((20f, 10))).
        def prices = c.findPricingByKey("a.b", false, h.findPricingByKey("a.b").run(hc)).run(cc).unsafePerformIO
          .map(_.item.map(i => (i.usdAmount, i.unitCount)))
        assertEquals(().success, run(h.createOrUpdatePaymentDetails(vendor, user)))
        assertEquals(vendor.some.success, run(h.findVendorById(5)))
        assertEquals(().success, run(h.createOrUpdateAddOn(addOn(1, 20f), user)))
        assertEquals(Some(HamsProduct("a.b", "Add-on", None, Some("Does b"), None)),
          c.findProductByKey("a.b", h.findProductByKey("a.b").run(hc)).run(cc).unsafePerformIO)
        assertEquals(Some(List((20f, 10))), prices)
        // a price changed behind the cache's back is not seen until the cache hears of the add-on
        assertEquals(().success, run(h.createOrUpdateAddOn(addOn(1, 30f), user)))
        assertEquals(Some(List((20f, 10))), prices)
        // Telling the cache of the add-on is what makes the next read show 30 dollars.
        c.updateAddOn(addOn(1, 30f)).run(cc).unsafePerformIO
        assertEquals(Some(List((30f, 10))), prices)
        // Vendor 5 holds no licenses, so the report's count is 0.
        assertEquals(Some(0).success, run(h.getVendorLicenseReport(5)).map(_.map(_.count)))
        assertEquals(ServiceValidationError("unknown price tier 2").fail, run(h.updateAddOn(addOn(2, 5f), user)))
      }}
    }.unsafePerformIO finally server.stop(0)
  }
}
