package com.atlassian.marketplace.model

import com.atlassian.marketplace.URI
import com.atlassian.marketplace.shows
import scalaz.{Equal, Show}

/**
 * Describes the type of license of a product or add-on.
 */
sealed abstract class License(val id: String, val uri: Option[URI])

object License {
  /**
   * Sole source for parse and values; a license missing here can never be parsed.
   */
  private val licenses: Map[String, License] = Map(
    "atlassian-closed-source" → AtlassianClosedSourceLicense,
    "commercial" → CommercialLicense,
    "commercial-free" → CommercialFreeLicense,
    "bsd" → BSD,
    "asl" → ASL,
    "gpl" → GPL,
    "lgpl" → LGPL,
    "epl" → EPL
  )

  /** Returns the known license types.  The values currently include:
    * <ul>
    * <li>[[ASL]] - Apache Software License, v2.0
    * <li>[[AtlassianClosedSourceLicense]] - Atlassian Closed-Source
    * <li>[[BSD]] - Berkeley Software Distribution
    * <li>[[CommercialFreeLicense]] - Commercial - no charge
    * <li>[[CommercialLicense]] - Commercial
    * <li>[[EPL]] - Eclipse Public License
    * <li>[[GPL]] - General Public License
    * <li>[[LGPL]] - Lesser General Public License
    * </ul>
    */
  def values: Iterable[License] = licenses.values

  /**
   * Needs one case per subclass; a missing case fails with MatchError.
   */
  implicit val LicenseShow: Show[License] = shows {
    case AtlassianClosedSourceLicense ⇒ "Atlassian Closed-Source"
    case CommercialLicense            ⇒ "Commercial"
    case CommercialFreeLicense        ⇒ "Commercial - no charge"
    case BSD                          ⇒ "BSD"
    case ASL                          ⇒ "Apache License, Version 2.0 (ASL)"
    case GPL                          ⇒ "GNU Public License (GPL)"
    case LGPL                         ⇒ "Lesser GNU General Public License (LGPL)"
    case EPL                          ⇒ "Eclipse Public License (EPL)"
  }

  /**
   * Compares with universal ==, not by id or uri.
   */
  implicit val LicenseEqual: Equal[License] = Equal.equalA[License]

  /**
   * Exact, case-sensitive key lookup: "gpl" gives Some(GPL), "GPL" gives None.
   */
  def parse(name: String): Option[License] = licenses.get(name)
}
