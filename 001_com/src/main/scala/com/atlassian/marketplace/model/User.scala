package com.atlassian.marketplace.model

import com.atlassian.marketplace._
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.model.Plugin.PluginPluginIdentifiers
import com.atlassian.marketplace.model.User.Id.{UserIdShow, UserOrder}
import java.net.URI
import java.util.Date
import org.apache.commons.codec.digest.DigestUtils
import scalaz.{Equal, Kleisli, Monad, Order, Show, StreamT}
import scalaz.effect.IO
import scalaz.std.option.{optionInstance, optionShow}
import scalaz.std.anyVal.longInstance
import scalaz.syntax.equal._
import scalaz.syntax.show._
import scalaz.syntax.std.option._
import scalaz.syntax.traverse._

/**
 * Data bean representing a registered user.
 */
case class User(
    _id: User.Id,
    username: String,
    email: String,
    firstName: String,
    lastName: String,
    displayName: String,
    homePage: Option[URI] = None,
    _version: Date = ObjVersion())
{
  /**
   * The Gravatar icon URI for this user's primary email address.
   */
  lazy val gravatarIconUri: URI = {
    // Gravatar keys avatars on the MD5 hex of the trimmed, lower-cased address, so skipping either
    // step gives a different hash. getBytes uses the platform default charset.
    val hash = new String(DigestUtils.md5Hex(email.trim.toLowerCase.getBytes))
    // s=48 requests a 48-pixel image; d=mm and r=pg set the fallback image and the content rating.
    new URI("https://secure.gravatar.com/avatar/" + hash + "?d=mm&r=pg&s=48")
  }

  /**
   * Lazy, so the string is built once per instance; this is sound only because every field is
   * immutable.
   */
  override lazy val toString: String =
    "User(\n  _id = %s\n, username = %s\n, email = %s\n, firstName = %s\n, lastName = %s\n, displayName = %s\n, homePage = %s\n, _version = %s\n)".format(
      _id.shows, username, email, firstName, lastName, displayName, homePage.shows, _version.shows)
}

object User
{
  object Id {
    /**
     * The cast boxes the primitive into java.lang.Long, which is all an Id is.
     */
    def apply(id: Long): Id = id.asInstanceOf[Id]
    implicit lazy val UserIdShow: Show[Id] = Show.showFromToString[Id]
    /**
     * Unboxes to compare, so a null Id throws here.
     */
    implicit lazy val UserOrder: Order[Id] = Order.orderBy[Id, Long](l => l)(Order.fromScalaOrdering[Long])
  }
  /**
   * A plain alias, so any java.lang.Long is accepted where an Id is expected.
   */
  type Id = java.lang.Long

  implicit lazy val UserVersioned: Versioned[User] = new Versioned[User] {
    def id(u: User) = scalaz.Tag[Long, User](u._id)
    def version(u: User) = u._version
    def version(u: User, newVer: Date) = u.copy(_version = newVer)
  }

  /**
   * Universal equality covers _version too, so two copies differing only in version are not equal.
   */
  implicit lazy val UserEqual: Equal[User] = Equal.equalA[User]

  implicit lazy val UserShow: Show[User] = Show.showFromToString[User]

  /**
   * A stream of all plugins reviewed by the specified user.
   */
  def reviewedPlugins[P: PluginStore](user: User): MPlugin.MpacK[P, StreamT[IO, (Plugin, Review)]] =
    MPlugin.pluginsReviewedBy[Kleisli[IO, P, +?]](user).map(s => StreamT.fromStream(IO(s)))

  /**
   * Returns true if the given account has permission to edit this plugin's information.
   */
  def canEditPlugin[C: VendorStore, P: PluginVendorIdentifier](a: Account, p: P): Mpac[C, Boolean] =
    canEditPluginM[Kleisli[IO, C, +?], P](a, p)

  /**
   * Returns true if the given account has permission to edit this plugin's information.
   */
  def canEditPluginM[M[+_]: Monad: MVendor, P: PluginVendorIdentifier](a: Account, p: P): M[Boolean] =
    if (a.isAdmin) {
      Monad[M].point(true)
    } else {
      // A plugin with no vendor found yields false for non-admins.
      Monad[M].map(MVendor.findVendorFor[M, P](p))(_.map(_.users.contains(a.user._id)) getOrElse false)
    }

  /**
   * Returns true if the plugin is approved and has a published version, OR if the given account
   * has permission to edit this plugin's information.
   */
  def canViewPlugin[C: VendorStore, P: PluginVendorIdentifier: PluginVersionsIdentifier](account: Option[Account], p: P): Mpac[C, Boolean] =
    if (Plugin.getApproval(p) === PluginApproved && Plugin.getLatestPublished(p).isDefined) {
      pointK(true)
    } else {
      // With no account the sequenced Option is None, which maps to false.
      account.map(a => canEditPlugin(a, p)).sequenceU map (_ getOrElse false)
    }

  /**
   * Returns true if the version is published and belongs to the plugin, OR if the given account
   * has permission to edit this plugin's information.
   */
  def canViewPluginVersion[C: VendorStore](account: Option[Account], p: Plugin, pv: PluginVersion): Mpac[C, Boolean] =
    canViewPluginVersionM[Kleisli[IO, C, +?]](account, p, pv)

  /**
   * Returns true if the version is published and belongs to the plugin, OR if the given account
   * has permission to edit this plugin's information.
   */
  def canViewPluginVersionM[M[+_]: Monad: MVendor](account: Option[Account], p: Plugin, pv: PluginVersion): M[Boolean] =
    // The build-number check rejects a published version that belongs to a different plugin. Only
    // buildNumber is compared.
    if (PluginVersion.isPublished(p, pv) && p.versions.exists(_.buildNumber == pv.buildNumber)) {
      Monad[M].point(true)
    } else {
      account.cata(a => canEditPluginM[M, Plugin](a, p), Monad[M].point(false))
    }

  /**
   * Returns true if the version is published, OR if the given account has permission to edit
   * this plugin's information.
   */
  def canViewPublishedVersion[C: VendorStore, P: PluginVendorIdentifier: PluginVersionsIdentifier](
      account: Option[Account], p: P, pv: PluginVersion): Mpac[C, Boolean] =
    canViewPluginVersionPM[Kleisli[IO, C, +?], P](account, p, pv)

  /**
   * Returns true if the version is published, OR if the given account has permission to edit
   * this plugin's information.
   */
  def canViewPluginVersionPM[M[+_]: Monad: MVendor, P: PluginVendorIdentifier: PluginVersionsIdentifier](
      account: Option[Account], p: P, pv: PluginVersion): M[Boolean] =
    // Unlike canViewPluginVersionM, this does not check that pv belongs to p.
    if (PluginVersion.isPublished(p, pv)) {
      Monad[M].point(true)
    } else {
      account.cata(a => canEditPluginM[M, P](a, p), Monad[M].point(false))
    }

  /**
   * Returns true if the given account has permission to edit this plugin and the version has not been deleted.
   */
  def canEditPluginVersion[C: VendorStore, P: PluginVendorIdentifier: PluginVersionsIdentifier](
      account: Account, p: P, pv: PluginVersion): Mpac[C, Boolean] =
    canEditPluginVersionM[Kleisli[IO, C, +?], P](account, p, pv)

  /**
   * Returns true if the given account has permission to edit this plugin and the version has not been deleted.
   */
  def canEditPluginVersionM[M[+_]: Monad: MVendor, P: PluginVendorIdentifier: PluginVersionsIdentifier](
      account: Account, p: P, pv: PluginVersion): M[Boolean] =
    // A deleted version is never editable, even by an admin, although the edit lookup still runs.
    Monad[M].map(canEditPluginM[M, P](account, p))(_ && (pv.status /== PluginVersionDeleted))

  /**
   * Returns true if the given account has permission to edit this vendor's information.
   */
  def canEditVendor(account: Account, v: Vendor): Boolean =
    v.users.contains(account.user._id) || account.isAdmin

  /**
   * Returns true if the given account has permission to import any licenses for this plugin.
   * This is the case if the account is an admin, or if they would return true from canEditVendor
   * for the plugin's vendor AND the vendor has authorizedToImportLicenses set to true.
   */
  def canAccessLicenseImportApi[C: VendorStore](a: Account, p: Plugin): Mpac[C, Boolean] =
    if (a.isAdmin) {
      pointK(true)
    } else {
      // Admins skip the vendor lookup. Others need both the vendor's import flag and membership,
      // and a missing vendor yields false.
      collectKO(Plugin.vendor(p)) map (_ cata (v => v.authorizedToImportLicenses && canEditVendor(a, v), false))
    }

  /**
   * Returns true if the banner is approved, OR if the given account has permission to edit this plugin's info.
   */
  def canViewBanner[C: VendorStore](account: Option[Account], p: Plugin): Mpac[C, Boolean] =
    canViewBannerM[Kleisli[IO, C, +?]](account, p)

  /**
   * Returns true if the banner is approved, OR if the given account has permission to edit this plugin's info.
   */
  def canViewBannerM[M[+_]: Monad: MVendor](account: Option[Account], p: Plugin): M[Boolean] =
    (p.banner flatMap { b =>
      // An approved banner is visible to everyone. A plugin with no banner yields false for
      // everyone, editors and admins included.
      if (b.approved === BannerApproved) {
        Monad[M].point(true).some
      } else {
        // With no account this is None, which falls through to false.
        account map (a => canEditPluginM[M, Plugin](a, p))
      }
    }) getOrElse Monad[M].point(false)

  /**
   * Returns true if this is the user who created the review OR an admin.
   */
  def canEditReview(a: Account, r: Review): Boolean = r.authorId === a.user._id || a.isAdmin

  /**
   * Returns true if this is the user who created the review.
   */
  def canEditReview(u: User, r: Review): Boolean = r.authorId === u._id

  /**
   * Returns true if this account has not already flagged this review.
   * Does not check if this is the user who created the review.
   */
  def canFlagReview(a: Account, r: Review): Boolean = r.flags.contains(a.user._id) == false

  /**
   * Returns true if the review is not flagged by Akismet, OR if the given account exists and has
   * permission to edit the review.
   */
  def canViewReview(a: Option[Account], r: Review): Boolean = r.flaggedByAkismet == false ||
    a.map(canEditReview(_, r)).getOrElse(false)

  /**
   * Returns true if the given account has permission to edit this user's information.
   */
  def canEditUser(a: Account, u: User): Boolean = a.user._id === u._id || a.isAdmin

  /**
   * Returns true if the given account has permission to add/edit/delete a review response.
   */
  def canEditReviewResponse[C: VendorStore](a: Account, p: Plugin, r: Review): Mpac[C, Boolean] = canEditPlugin(a, p)

  /**
   * Returns true if the response is public,
   * OR if the given account has permission to edit the plugin's info.
   */
  def canViewReviewResponse[C: VendorStore](a: Option[Account], p: Plugin, r: Review): Mpac[C, Boolean] =
    canViewReviewResponseM[Kleisli[IO, C, +?]](a, p, r)

  /**
   * Returns true if the response is public,
   * OR if the given account has permission to edit the plugin's info.
   */
  def canViewReviewResponseM[M[+_]: Monad: MVendor](a: Option[Account], p: Plugin, r: Review): M[Boolean] =
    // A missing response counts as not public, so only editors get true.
    if (r.response.map(_.isPublic).getOrElse(false)) {
      Monad[M].point(true)
    } else {
      a.map(canEditPluginM[M, Plugin](_, p)) getOrElse Monad[M].point(false)
    }

  /**
   * Check if an account can edit plugin submissions.
   */
  def canEditPluginSubmission(a: Account, ps: PluginSubmission): Boolean =
    ps.createdBy === a.user._id || a.isAdmin

  /**
   * Used for the lookup below and MUser's findEcosystemUser; the result is empty if the store has
   * no user with this id.
   */
  private[marketplace] val ECOSYSTEM_USER_ID: Id = Id(1215214)

  def ecosystemUser[C: UserStore]: MpacO[C, User] = UserStore[C].find(ECOSYSTEM_USER_ID)
}
