/*
 * Models an add-on submission that is filled in step by step, where each form section stays None
 * or empty until it is supplied. The companion gives versioning by _id and _version, equality, and
 * a lookup of the applications named in the version details' compatibilities.
 */
package com.atlassian.marketplace.model

import java.util.Date

import com.atlassian.marketplace._
import scalaz.{Equal, Kleisli, StreamT}

/**
 * A submission built without an explicit _version gets ObjVersion() evaluated at construction
 * time.
 */
case class PluginSubmission(_id: Long,
                            createdBy: Long,
                            marketplaceType: MarketplaceType,
                            vendorId: Long,
                            addOnFile: Option[String] = None,
                            acceptedAgreements: List[AgreementAcceptance] = Nil,
                            addOnDetails: Option[AddOnDetailsForm] = None,
                            versionDetails: Option[VersionDetailsForm] = None,
                            pricingDetails: Option[PricingDetailsForm] = None,
                            paymentDetails: Option[PaymentDetailsForm] = None,
                            lastModified: Option[Modification] = None,
                            _version: Date = ObjVersion())

object PluginSubmission extends Identify[PluginSubmission] {
  import scalaz.syntax.std.option._

  /**
   * id wraps _id; the two-argument version returns a copy with the new _version and leaves the
   * original untouched.
   */
  implicit lazy val PluginSubmissionVersioned: Versioned[PluginSubmission] = new Versioned[PluginSubmission] {
    def id(p: PluginSubmission) = Id(p._id)
    def version(p: PluginSubmission) = p._version
    def version(p: PluginSubmission, newVer: Date) = p.copy(_version = newVer)
  }

  /**
   * Uses ==, so two submissions are equal only if every field matches, _version included.
   */
  implicit lazy val PluginSubmissionEqual: Equal[PluginSubmission] = Equal.equalA[PluginSubmission]

  // Produces a stream of all the applications that we have the ability to target with our add-on version, as
  // determined by looking at the version's compatibilities.
  def compatibleApplications[C : ApplicationStore](ps: PluginSubmission): Kleisli[StreamIO, C, Application] =
    // With no version details, returns an empty stream. Otherwise repeats are dropped first, so
    // compatibilities for applications A, B, A ask findByIds for A and B only.
    ps.versionDetails.cata(
      v => ApplicationStore[C].findByIds(v.compatibilities.map(_.application).distinct),
      liftKLIO(Stream.empty[Application]))
}
