package com.atlassian.marketplace.model

import com.atlassian.marketplace.URI
import com.atlassian.marketplace.shows
import scalaz.{Equal, Show}

/**
 * Describes the type of license of a product or add-on.
 */
@com.novus.salat.annotations.raw.Salat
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

/**
 * Built once on first access; a malformed URI would throw there and fail object initialization.
 */
case object AtlassianClosedSourceLicense extends License("atlassian-closed-source", Some(new URI("http://www.atlassian.com/about/licensing/license.jsp")))

/**
 * Passes None for the URI, so users of this license must handle a missing link.
 */
case object CommercialLicense extends License("commercial", None)

/**
 * Also carries no URI; its key differs from CommercialLicense's only by the suffix.
 */
case object CommercialFreeLicense extends License("commercial-free", None)

/**
 * The URI is parsed once when the object initializes, not on each use.
 */
case object BSD extends License("bsd", Some(new URI("http://www.opensource.org/licenses/bsd-license.php")))

/**
 * As a case object, every reference shares this one instance and URI.
 */
case object ASL extends License("asl", Some(new URI("http://www.apache.org/licenses/LICENSE-2.0.html")))

/**
 * The key "gpl" is fixed here; the link is always present.
 */
case object GPL extends License("gpl", Some(new URI("http://www.gnu.org/licenses/gpl.html")))

/**
 * The URI is constant, so equality checks never depend on the link text.
 */
case object LGPL extends License("lgpl", Some(new URI("http://www.gnu.org/copyleft/lesser.html")))

/**
 * Singleton like the other licenses; its key and link never change.
 */
case object EPL extends License("epl", Some(new URI("http://www.eclipse.org/org/documents/epl-v10.php")))
