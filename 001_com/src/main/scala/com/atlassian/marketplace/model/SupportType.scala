/*
 * Enumerates three support levels, parses them from case-insensitive text and shows them as short
 * labels that parse back to the same value. The per-account list is a Kleisli over any
 * VendorStore, so nothing is read until the caller runs it with a store; it fetches the Atlassian
 * vendor first and checks edit rights against it.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.OptionIO
import com.novus.salat.annotations.raw.Salat

import scalaz.Kleisli
import scalaz.Scalaz._

@Salat
sealed abstract class SupportType

case object Unsupported extends SupportType

/**
 * Status denotes support provided directly by Atlassian
 */
case object AtlassianSupported extends SupportType

/**
 * Status denotes support provided by Vendor
 */
case object VendorSupported extends SupportType

object SupportType {
  /**
   * Unknown text gives None rather than an error; for example, "VENDOR" lowercases to "vendor" and
   * yields VendorSupported.
   */
  def parse(s: String): Option[SupportType] =
    s.toLowerCase match {
      case "unsupported" ⇒ Some(Unsupported)
      case "atlassian" ⇒ Some(AtlassianSupported)
      case "vendor" ⇒ Some(VendorSupported)
      case _ ⇒ None
    }

  implicit def SupportTypeShow = com.atlassian.marketplace.shows[SupportType] { t =>
    t match {
      case Unsupported ⇒ "Unsupported"
      case AtlassianSupported ⇒ "Atlassian"
      case VendorSupported ⇒ "Vendor"
    }
  }

  val values: Seq[SupportType] = List(Unsupported, AtlassianSupported, VendorSupported)

  // Atlassian support is only offered to accounts that may edit the Atlassian vendor
  def valuesForAccount[V: VendorStore](account: Account): Kleisli[OptionIO, V, Stream[SupportType]] =
    VendorStore[V].find(Vendor.ATLASSIAN_ID) map { atlassianVendor =>
      values.toStream.filter(v => v =/= AtlassianSupported || User.canEditVendor(account, atlassianVendor))
    }

  implicit val SupportType: scalaz.Equal[SupportType] = scalaz.Equal.equalA[SupportType]
}
