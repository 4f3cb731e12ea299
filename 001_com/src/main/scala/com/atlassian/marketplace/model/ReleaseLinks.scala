/*
 * Holds the optional link URIs attached to a release and gives them a multi-line text form, which
 * the scalaz Show instance reuses.
 */
package com.atlassian.marketplace.model

import java.net.URI

import com.atlassian.marketplace.URIShow
import scalaz._
import scalaz.Scalaz._

object ReleaseLinks {
  /**
   * Show is derived from toString, so it prints the same multi-line block as toString below.
   */
  implicit lazy val ReleaseLinksShow: Show[ReleaseLinks] = Show.showFromToString
}

/**
 * Every link defaults to None, so callers set only the links a release has.
 */
case class ReleaseLinks(
  binary: Option[URI] = None,
  releaseNotes: Option[URI] = None,
  javadocs: Option[URI] = None,
  documentation: Option[URI] = None,
  license: Option[URI] = None,
  source: Option[URI] = None,
  learnMore: Option[URI] = None,
  evaluationLicense: Option[URI] = None,
  purchase: Option[URI] = None,
  eula: Option[URI] = None,
  donate: Option[URI] = None) {

  /**
   * Computed once on first use; the eleven %s slots must match the eleven shows arguments in field
   * order.
   */
  override lazy val toString: String =
    ("""ReleaseLinks
  binary = %s
, releaseNotes = %s
, javadocs = %s
, documentation = %s
, license = %s
, source = %s
, learnMore = %s
, evaluationLicense = %s
, purchase = %s
, eula = %s
, donate = %s
)""").format(
  binary.shows,
  releaseNotes.shows,
  javadocs.shows,
  documentation.shows,
  license.shows,
  source.shows,
  learnMore.shows,
  evaluationLicense.shows,
  purchase.shows,
  eula.shows,
  donate.shows)
}
