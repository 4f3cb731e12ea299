package com.atlassian.marketplace.model

import scalaz.{Enum => _, _}
import scalaz.Scalaz._
import scalaz.Id._
import scalaz.effect.IO
import java.net.URI
import java.util.Date

import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.{Cursor, MPlugin}

/**
 * When creationDate is not supplied, a new Date is taken at each construction, so records built at
 * different times differ.
 */
case class Vendor(
  _id: Vendor.Id,
  /** The date that this vendor record was created. */
  creationDate: Date = new Date(),
  /** The user ID of the user who created this vendor record. */
  createdBy: User.Id,
  /** The name of the vendor. */
  name: String,
  /** Identifies the legal location of the vendor, as documented in [[Address]]. */
  address: Option[Address] = None,
  /** The home page URL of the vendor. */
  uri: Option[URI] = None,
  /** The email address of the vendor. */
  email: String,
  /** The phone number of the vendor. */
  phone: Option[String] = None,
  /** Any other contact information that may be relevant for the vendor. */
  otherContactDetails: Option[String] = None,
  /** Information about when the vendor record was last modified. */
  lastModified: Option[Modification] = None,
  /** Specifies how support for this vendor's add-ons is provided. */
  supportOrg: Option[SupportOrganization] = None,
  /** The IDs of users authorized to make changes to this vendor. */
  users: List[User.Id],
  _version: ObjVersion = ObjVersion(),
  /** If true, the vendor is authorized to import license data. */
  authorizedToImportLicenses: Boolean = false,
  /** Information about the vendor company. */
  description: Option[String] = None,
  logo: Option[Image] = None,
  icon: Option[Image] = None
) {
  import Vendor.Id._

  /**
   * True if this vendor has the ID [[Vendor.ATLASSIAN_ID]].
   */
  lazy val isAtlassian: Boolean = _id === Vendor.ATLASSIAN_ID

  /**
   * Converts this details representation to a summary representation.
   */
  lazy val toVendorListing: VendorListing =
    // Only the date of the last modification is kept; a vendor never modified yields None.
    VendorListing(_id = _id, name = name, lastModified = lastModified.map(_.date))
}

/**
 * Lenses for fields of [[Vendor]].
 */
private[model] trait VendorLenses {
  /**
   * Each setter returns a copy with one field replaced; _version and lastModified are left
   * unchanged.
   */
  val name: (Vendor @> String) = Lens.lensu((a, b) ⇒ a.copy(name = b), _.name)
  val address: (Vendor @> Option[Address]) = Lens.lensu((a, b) ⇒ a.copy(address = b), _.address)
  val uri: (Vendor @> Option[URI]) = Lens.lensu((a, b) ⇒ a.copy(uri = b), _.uri)
  val email: (Vendor @> String) = Lens.lensu((a, b) ⇒ a.copy(email = b), _.email)
  val phone: (Vendor @> Option[String]) = Lens.lensu((a, b) ⇒ a.copy(phone = b), _.phone)
  val otherContactDetails: (Vendor @> Option[String]) =
    Lens.lensu((a, b) ⇒ a.copy(otherContactDetails = b), _.otherContactDetails)
  val supportOrg: (Vendor @> Option[SupportOrganization]) = Lens.lensu((a, b) ⇒ a.copy(supportOrg = b), _.supportOrg)
  val users: (Vendor @> List[User.Id]) = Lens.lensu((a, b) ⇒ a.copy(users = b), _.users)
  val authorizedToImportLicenses: (Vendor @> Boolean) =
    Lens.lensu((a, b) ⇒ a.copy(authorizedToImportLicenses = b), _.authorizedToImportLicenses)
  val description: (Vendor @> Option[String]) = Lens.lensu((a, b) ⇒ a.copy(description = b), _.description)
}

object Vendor extends VendorLenses {
  /**
   * Universal equality over every field, so records differing only in _version or creationDate are
   * not equal.
   */
  implicit val VendorEqual: Equal[Vendor] = Equal.equalA[Vendor]
  implicit val VersionedVendor: Versioned[Vendor] = new Versioned[Vendor] {
    override def id(v: Vendor) = Tag[Long, Vendor](v._id)
    override def version(v: Vendor): ObjVersion = v._version
    // Returns a copy carrying the new version; the given vendor is not altered.
    override def version(v: Vendor, newVer: ObjVersion): Vendor = v.copy(_version = newVer)
  }
  implicit val VendorNamed: Named[Vendor] = Named.namedBy(_.name)

  /**
   * A unique numeric ID for a vendor.
   * <p>
   * Although user IDs and vendor IDs are generated from the same namespace in the database, they
   * are NOT interchangeable.
   */
  type Id = java.lang.Long
  object Id {
    implicit lazy val VendorIdShow: Show[Id] = Show.showFromToString
    /**
     * Compares by the unboxed value, so === on IDs, as in isAtlassian, matches equal numbers
     * rather than identical boxed objects.
     */
    implicit lazy val VendorOrder: Order[Id] = Order.orderBy[Id, Long](v ⇒ v)

    /**
     * The cast boxes the Long into java.lang.Long, so Id(85L) === ATLASSIAN_ID holds.
     */
    def apply(id: Long): Id = id.asInstanceOf[Id]
  }

  /**
   * Finds all plugins belonging to this vendor.
   */
  def plugins[P: PluginStore](vendor: Vendor): KleisliStore[P, Plugin] =
    // Filters by vendor ID only, so unapproved plugins are included, unlike approvedPlugins.
    PluginStore[P].findAll(PluginQuery(vendor = some(vendor._id)))

  /**
   * Finds all approved plugins belonging to a vendor.
   */
  def approvedPlugins[P: PluginStore](vendorId: Id, bounds: QueryBounds): KleisliIO[P, Cursor[Plugin]] =
    MPlugin.approvedPluginsFrom[Kleisli[IO, P, +?]](vendorId, bounds)

  /**
   * The ID of the Vendor record that represents the company itself.
   */
  final val ATLASSIAN_ID: Vendor.Id = Vendor.Id(85L)

  /**
   * The ID of the labs Vendor record, separate from [[ATLASSIAN_ID]].
   */
  final val ATLASSIAN_LABS_ID: Vendor.Id = Vendor.Id(33202L)

  /**
   * The ID of the Vendor record that is used for translated versions of existing add-ons.
   */
  final val ATLASSIAN_TRANSLATIONS_ID: Vendor.Id = Vendor.Id(1210540L)
}
