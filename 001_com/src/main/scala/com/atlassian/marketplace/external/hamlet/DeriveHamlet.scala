/*
 * Adapts a Hamlet for context type A into a Hamlet for context type B, given a function from B to
 * A. Each abstract operation becomes a Kleisli that, when run with a B, converts it with derive
 * and runs the matching A operation on the result. Hamlet's default methods, such as
 * createOrUpdateAddOn, are inherited and so go through these delegating overrides.
 */
package com.atlassian.marketplace.external.hamlet

import com.atlassian.marketplace.external.ServiceCredentials
import com.atlassian.marketplace.model._
import org.joda.time.LocalDate
import scalaz._
import scalaz.Scalaz._

trait DeriveHamlet[B, A] extends Hamlet[B]
{
  /**
   * The implementation every override delegates to; being implicit, it is also available as
   * Hamlet[A] inside implementors.
   */
  protected implicit def A: Hamlet[A]
  /**
   * Applied afresh to the B value on every run of every operation and never cached, so a costly
   * function runs once per call.
   */
  protected def derive: B => A

  /**
   * Arguments are captured now; the A operation only runs when the Kleisli receives a b. For
   * example, running findVendorById(7) with b runs A.findVendorById(7) on derive(b).
   */
  override def findVendorById(id: Long) = Kleisli { (b: B) => A.findVendorById(id).run(derive(b)) }
  override def createVendor(vendor: HamsVendor, u: User) = Kleisli { (b: B) => A.createVendor(vendor, u).run(derive(b)) }
  override def updateVendor(vendor: HamsVendor, u: User) = Kleisli { (b: B) => A.updateVendor(vendor, u).run(derive(b)) }
  override def getVendorLicenseReport(id: Long, startDateFrom: Option[LocalDate]) = Kleisli { (b: B) => A.getVendorLicenseReport(id, startDateFrom).run(derive(b)) }
  override def findProductByKey(key: String) = Kleisli { (b: B) => A.findProductByKey(key).run(derive(b)) }
  override def findPricingByKey(key: String, all: Boolean = false) = Kleisli { (b: B) => A.findPricingByKey(key, all).run(derive(b)) }
  override def createAddOn(addOn: HamsAddOn, u: User) = Kleisli { (b: B) => A.createAddOn(addOn, u).run(derive(b)) }
  override def updateAddOn(addOn: HamsAddOn, u: User) = Kleisli { (b: B) => A.updateAddOn(addOn, u).run(derive(b)) }
  override def disableAddOn(key: String, u: User) = Kleisli { (b: B) => A.disableAddOn(key, u).run(derive(b)) }
  override def enableAddOn(key: String, u: User) = Kleisli { (b: B) => A.enableAddOn(key, u).run(derive(b)) }
  override def findRevenueShareByVendorId(id: Long) = Kleisli { (b: B) => A.findRevenueShareByVendorId(id).run(derive(b)) }
  override def updateRevenueShare(revenueShare: HamsRevenueShare, u: User) = Kleisli { (b: B) => A.updateRevenueShare(revenueShare, u).run(derive(b)) }
  override def importLicense(key: String, license: HamsLicenseImport, user: User) = Kleisli { (b: B) => A.importLicense(key, license, user).run(derive(b)) }
  override def getLicenseSummaryETag(sen: String) = Kleisli { (b: B) => A.getLicenseSummaryETag(sen).run(derive(b)) }
  override def findLicenses(sen: String, credentials: ServiceCredentials) = Kleisli { (b: B) => A.findLicenses(sen, credentials).run(derive(b)) }
  override def findCustomerLicenses(queryString: String) = Kleisli { (b: B) => A.findCustomerLicenses(queryString).run(derive(b)) }
  override def createContact(contact: HamsContact) = Kleisli { (b: B) => A.createContact(contact).run(derive(b)) }
}

object DeriveHamlet
{
  /**
   * Type parameters are ordered [A, B] here but [B, A] on the trait. A Hamlet[A] must be
   * implicitly in scope at the call site, for example HamletImpl when A is HamletContext.
   */
  def apply[A, B](f: B => A)(implicit A0: Hamlet[A]): Hamlet[B] =
    new DeriveHamlet[B, A] {
      protected override val A = A0
      protected override val derive = f
    }
}
