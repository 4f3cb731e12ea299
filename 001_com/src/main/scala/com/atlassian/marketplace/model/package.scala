/*
 * Shared model vocabulary: lens aliases per entity type, Kleisli aliases over IO and StreamIO, and
 * implicit conversions that attach each entity companion's extra lens operations. It also gives
 * Order and Show for tagged and boxed ids, and it defines the version stamp as a Date. Versioned
 * builds on Entity, adding a way to read and replace that stamp, and generic code finds it through
 * Versioned.apply.
 */
package com.atlassian.marketplace

import java.util.Date

import scalaz.{ @@, Applicative, Kleisli, Lens, Order, Show, Tag }
import scalaz.effect.IO
import scalaz.Scalaz.{ longInstance, stringInstance, ToShowOps }

package object model {
  type VendorLens[A] = Lens[A, Vendor]

  type PluginLens[A] = Lens[A, Plugin]
  type PluginVersionLens[A] = Lens[A, PluginVersion]

  type PluginLinkLens[A] = Lens[A, PluginLinks]

  type ImageLens[A] = Lens[A, Image]

  type IconsLens[A] = Lens[A, Icons]

  type AddressLens[A] = Lens[A, Address]

  type KleisliIO[C, A] = Kleisli[IO, C, A]
  type KleisliStore[C, A] = Kleisli[StreamIO, C, A]
  type EntityStream[C, A] = Kleisli[StreamIO, C, A]

  implicit def PimpPluginLinkLens[A](l: PluginLinkLens[A]): PluginLinks.PimpedLens[A] =
    new PluginLinks.PimpedLens(l)

  implicit def PimpAddressLens[A](l: AddressLens[A]): Address.PimpedLens[A] =
    new Address.PimpedLens(l)

  implicit def PimpIconsLens[A](l: IconsLens[A]): Icons.PimpedLens[A] =
    new Icons.PimpedLens(l)

  /**
   * These two conversions apply only to lenses whose target is an Address or PluginVersion wrapped
   * in an Applicative F.
   */
  implicit def PimpApplicAddressLens[A, F[_]: Applicative](l: Lens[A, F[Address]]) =
    new Address.PimpedApplicLens(l)

  implicit def PimpApplicPluginVersionLens[A, F[_]: Applicative](l: Lens[A, F[PluginVersion]]) =
    new PluginVersion.PimpedApplicLens(l)

  /**
   * Tagged ids and build numbers (Application.Id, Review.Id, ...) compare and show as their plain value.
   */
  implicit def TaggedLongOrder[T](implicit A: Order[Long] = longInstance): Order[Long @@ T] = Tag.subst(A)
  /**
   * Tag.subst reuses the underlying instance for the tagged type without wrapping values. The
   * default argument is used when no Long instance is found implicitly.
   */
  implicit def TaggedLongShow[T](implicit A: Show[Long] = longInstance): Show[Long @@ T] = Tag.subst(A)
  implicit def TaggedStringOrder[T](implicit A: Order[String] = stringInstance): Order[String @@ T] = Tag.subst(A)
  implicit def TaggedStringShow[T](implicit A: Show[String] = stringInstance): Show[String @@ T] = Tag.subst(A)

  /**
   * Boxed ids and build numbers (User.Id, Vendor.Id, Plugin.BuildNumber) compare and show as their Long value.
   */
  implicit object BoxedLongInstance extends Order[java.lang.Long] with Show[java.lang.Long] {
    /**
     * Ordering unboxes both values and compares them as primitive longs.
     */
    def order(a: java.lang.Long, b: java.lang.Long) = longInstance.order(a, b)
    override def shows(a: java.lang.Long) = a.toString
  }

  object ObjVersion extends Serializable {
    /**
     * Versions are shown as their milliseconds since the epoch.
     */
    implicit lazy val ObjVersionShow: Show[Date] = shows(_.getTime.shows)
    def apply() = new Date()
    /**
     * The argument is ignored, and the next version is simply the current time.
     */
    def next(v: ObjVersion) = new Date()
  }
  type ObjVersion = Date

  /**
   * version(p) reads the stamp, and version(p, newVer) returns a copy of p carrying the new stamp.
   */
  trait Versioned[A] extends Entity[A] {
    def version(p: A): Date
    def version(p: A, newVer: Date): A
  }

  object Versioned {
    def apply[V: Versioned]: Versioned[V] = implicitly[Versioned[V]]
  }
}
