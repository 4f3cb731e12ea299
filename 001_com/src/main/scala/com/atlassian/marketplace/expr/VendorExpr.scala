/*
 * Vendor storage operations are defined as an instruction set that becomes a Functor, so they can
 * be sequenced as scalaz Free programs and run later by an interpreter. Each smart constructor
 * injects one case class into any functor F through Injection and uses Return as the continuation,
 * so the program ends with the raw result of that operation. Lookups that may miss are wrapped in
 * OptionT, and the user-id search is wrapped in StreamT. The laws build small programs over
 * VendorExpr itself and pass them to an evaluator returning Boolean, always creating vendors first
 * and then reading them back.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.tags.{id, _}
import com.atlassian.marketplace.model.tags.Id.IdOrder

import scalaz._
import Scalaz._

trait VendorExpr[+A]

object VendorExpr {
  import scalaz.Free._

  /**
   * map never touches an operation's inputs, only its continuation, which is what lets Free bind
   * further steps after each instruction. The match has no fallback, so any VendorExpr
   * implementation not listed here fails with a MatchError.
   */
  implicit val VendorExprFunctor: Functor[VendorExpr] = new Functor[VendorExpr] {
    def map[A, B](a: VendorExpr[A])(f: A => B): VendorExpr[B] = a match {
      case CreateVendor(vendorFetcher, resultMapper) =>
        CreateVendor(vendorFetcher, f compose resultMapper)
      case UpdateVendor(vendor, vendorUpdate, resultMapper) =>
        UpdateVendor(vendor, vendorUpdate, f compose resultMapper)
      case DeleteVendor(vendor, value) =>
        // DeleteVendor holds its next step as a plain value rather than a function, so f is
        // applied right away instead of composed.
        DeleteVendor(vendor, f(value))
      case UpdateVendorLogo(vendor, logo, resultMapper) =>
        UpdateVendorLogo(vendor, logo, f compose resultMapper)
      case UpdateVendorIcon(vendor, icon, resultMapper) =>
        UpdateVendorIcon(vendor, icon, f compose resultMapper)
      case FindOneVendor(vid, resultMapper) =>
        FindOneVendor(vid, f compose resultMapper)
      case FindAllVendors(query, bounds, resultMapper) =>
        FindAllVendors(query, bounds, f compose resultMapper)
      case FindAllVendorListings(resultMapper) =>
        FindAllVendorListings(f compose resultMapper)
      case FindVendorsForUserId(uid, resultMapper) =>
        FindVendorsForUserId(uid, f compose resultMapper)
      case FindVendorByName(vendorName, resultMapper) =>
        FindVendorByName(vendorName, f compose resultMapper)
      case AddVendorContact(vendor, contact, resultMapper) =>
        AddVendorContact(vendor, contact, f compose resultMapper)
    }
  }

  // Creates one vendor per fetcher and sequences the results through the traversable G.
  def createVendorG[F[+_], G[_]](fs: G[Long => Vendor])(
    implicit FF: Functor[F], FG: Injection[VendorExpr, F], G: Traverse[G]): Free[F, G[Vendor]] =
      // Example: with G = List and two fetchers, map builds a list of two single-step programs,
      // and sequence runs them in list order, yielding a List of both created vendors.
      G.sequence[({type f[x] = Free[F, x]})#f, Vendor](
        G.map(fs)(f => Suspend[F, Vendor](
          FG.inj(CreateVendor(f, (v: Vendor) => Return[F, Vendor](v))))))

  def createVendor[F[+_]](f: Long => Vendor)(
    implicit FF: Functor[F], FG: Injection[VendorExpr, F]): Free[F, Vendor] =
      // With Id as the traversable, G[Vendor] is just Vendor, so sequence runs the single program
      // and returns its vendor unchanged.
      createVendorG[F, scalaz.Id.Id](f)

  def updateVendor[F[+_]](o: Vendor, f: Vendor => Vendor)(
    implicit FF: Functor[F], FG: Injection[VendorExpr, F]): Free[F, Vendor] =
      // The Return continuation ends the program with whatever vendor the interpreter passes back
      // after applying the update.
      Suspend[F, Vendor](FG.inj(UpdateVendor(o, f, (v: Vendor) => Return[F, Vendor](v))))

  def deleteVendor[F[+_]](v: Vendor)(
    implicit FF: Functor[F], FG: Injection[VendorExpr, F]): Free[F, Unit] =
      // Delete yields no value, so the continuation is Return(()) itself rather than a function.
      Suspend[F, Unit](FG.inj(DeleteVendor(v, Return[F, Unit](()))))

  def addVendorContact[F[+_]](v: Vendor, u: User)(
    implicit FF: Functor[F], FG: Injection[VendorExpr, F]): OptionT[({type λ[+α]=Free[F, α]})#λ, Vendor] =
      // Wrapping in OptionT lets a for-comprehension stop when the interpreter answers None, and
      // callers use .run to get back Free[F, Option[Vendor]].
      OptionT[({type λ[+α]=Free[F, α]})#λ, Vendor](
        Suspend[F, Option[Vendor]](FG.inj(AddVendorContact(v, u, (o: Option[Vendor]) => Return[F, Option[Vendor]](o)))))

  def updateVendorLogo[F[+_]](v: Vendor, l: Option[Image])(
    implicit FF: Functor[F], FG: Injection[VendorExpr, F]): OptionT[({type λ[+α]=Free[F, α]})#λ, Vendor] =
      OptionT[({type λ[+α]=Free[F, α]})#λ, Vendor](
        Suspend[F, Option[Vendor]](FG.inj(UpdateVendorLogo(v, l, (o: Option[Vendor]) => Return[F, Option[Vendor]](o)))))

  def updateVendorIcon[F[+_]](v: Vendor, i: Option[Image])(
    implicit FF: Functor[F], FG: Injection[VendorExpr, F]): OptionT[({type λ[+α]=Free[F, α]})#λ, Vendor] =
      OptionT[({type λ[+α]=Free[F, α]})#λ, Vendor](
        Suspend[F, Option[Vendor]](FG.inj(UpdateVendorIcon(v, i, (o: Option[Vendor]) => Return[F, Option[Vendor]](o)))))

  def findVendorById[F[+_]](id: Long)(
    implicit FF: Functor[F], FG: Injection[VendorExpr, F]): OptionT[({type λ[+α]=Free[F, α]})#λ, Vendor] =
      OptionT[({type λ[+α]=Free[F, α]})#λ, Vendor](
        Suspend[F, Option[Vendor]](FG.inj(FindOneVendor(id, (o: Option[Vendor]) => Return[F, Option[Vendor]](o)))))

  def findVendorByName[F[+_]](n: String)(
    implicit FF: Functor[F], FG: Injection[VendorExpr, F]): OptionT[({type λ[+α]=Free[F, α]})#λ, Vendor] =
      OptionT[({type λ[+α]=Free[F, α]})#λ, Vendor](
        Suspend[F, Option[Vendor]](FG.inj(FindVendorByName(n, (o: Option[Vendor]) => Return[F, Option[Vendor]](o)))))

  /**
   * q has a default but bounds does not, so a caller that skips q must pass bounds by name, as the
   * laws do.
   */
  def findAllVendors[F[+_]](q: VendorQuery = VendorQuery(), bounds: Option[QueryBounds])(
    implicit FF: Functor[F], FG: Injection[VendorExpr, F]): Free[F, Cursor[Vendor]] =
      Suspend[F, Cursor[Vendor]](FG.inj(FindAllVendors(q, bounds, (c: Cursor[Vendor]) => Return[F, Cursor[Vendor]](c))))

  def findAllVendorListings[F[+_]](implicit FF: Functor[F], FG: Injection[VendorExpr, F]): Free[F, Cursor[VendorListing]] =
    Suspend[F, Cursor[VendorListing]](FG.inj(FindAllVendorListings((c: Cursor[VendorListing]) => Return[F, Cursor[VendorListing]](c))))

  def findVendorsForUserId[F[+_]](uid: Long)(
    implicit FF: Functor[F], FG: Injection[VendorExpr, F]): StreamT[({type λ[+α]=Free[F, α]})#λ, Vendor] =
      // The whole Stream comes from one instruction and fromStream only lifts it, so all results
      // arrive in a single interpreter step.
      StreamT.fromStream[({type λ[+α]=Free[F, α]})#λ, Vendor](
        Suspend[F, Stream[Vendor]](FG.inj(FindVendorsForUserId(uid, (s: Stream[Vendor]) => Return[F, Stream[Vendor]](s)))))

  /**
   * Shared instance, so callers can use the laws without declaring their own subclass.
   */
  val vendorLaw = new VendorExprLaw {}

  // Properties that an interpreter of VendorExpr programs is expected to satisfy.
  trait VendorExprLaw {
    /**
     * An evaluator runs a VendorExpr program to its Boolean result; every law below only builds
     * the program and delegates execution to it.
     */
    type Eval = Free[VendorExpr, Boolean] => Boolean

    import scalaz.std.option._
    import scalaz.std.list._
    import scalaz.syntax.applicative._
    import scalaz.syntax.std.boolean._
    import com.atlassian.marketplace.model.DefaultVendorSort

    /**
     * A freshly created vendor must be found by its _id and compare equal.
     */
    def created(eval: Eval)(f: Long => Vendor): Boolean =
      eval(for {
        v1 <- createVendor[VendorExpr](f)
        v2 <- findVendorById[VendorExpr](v1._id).run
      } yield some(v1) === v2)

    /**
     * The lookup must return the updated vendor v2, not the original v1.
     */
    def updated(eval: Eval)(f: Long => Vendor, g: Vendor => Vendor): Boolean =
      eval(for {
        v1 <- createVendor[VendorExpr](f)
        v2 <- updateVendor[VendorExpr](v1, g)
        v3 <- findVendorById[VendorExpr](v1._id).run
      } yield some(v2) === v3)

    /**
     * After deletion the lookup by _id must yield none.
     */
    def deleted(eval: Eval)(f: Long => Vendor): Boolean =
      eval(for {
        v1 <- createVendor[VendorExpr](f)
        _ <- deleteVendor[VendorExpr](v1)
        v2 <- findVendorById[VendorExpr](v1._id).run
      } yield v2 === none)

    /**
     * The contact result and the later lookup must agree, so both None or the same vendor both
     * pass.
     */
    def contactAdded(eval: Eval)(f: Long => Vendor, u: User): Boolean =
      eval(for {
        v1 <- createVendor[VendorExpr](f)
        v2 <- addVendorContact[VendorExpr](v1, u).run
        v3 <- findVendorById[VendorExpr](v1._id).run
      } yield v2 === v3)

    /**
     * Besides agreeing with the lookup, the stored logo must equal l, so a None l requires the
     * vendor to end with no logo.
     */
    def vendorLogoUpdated(eval: Eval)(f: Long => Vendor, l: Option[Image]): Boolean =
      eval(for {
        v1 <- createVendor[VendorExpr](f)
        v2 <- updateVendorLogo[VendorExpr](v1, l).run
        v3 <- findVendorById[VendorExpr](v1._id).run
      } yield (v2 === v3) && (v3.flatMap(_.logo) === l))

    /**
     * Same shape as the logo law, checking the stored icon against i.
     */
    def vendorIconUpdated(eval: Eval)(f: Long => Vendor, i: Option[Image]): Boolean =
      eval(for {
        v1 <- createVendor[VendorExpr](f)
        v2 <- updateVendorIcon[VendorExpr](v1, i).run
        v3 <- findVendorById[VendorExpr](v1._id).run
      } yield (v2 === v3) && (v3.flatMap(_.icon) === i))

    /**
     * The name of a newly created vendor must find that same vendor.
     */
    def vendorFoundByName(eval: Eval)(f: Long => Vendor): Boolean =
      eval(for {
        v1 <- createVendor[VendorExpr](f)
        v2 <- findVendorByName[VendorExpr](v1.name).run
      } yield some(v1) === v2)

    /**
     * Only the sets of ids are compared, so order and other fields are ignored, but the store must
     * hold no other vendors when the program starts or the sets differ.
     */
    def allVendorsFound(eval: Eval)(fs: List[Long => Vendor]): Boolean =
      eval(for {
        vs1 <- createVendorG[VendorExpr, List](fs).map(_.toSet)
        vs2 <- findAllVendors[VendorExpr](bounds = None).map(_.xs.toStream.toSet)
      } yield vs1.map(id(_)) === vs2.map(id(_)))

    /**
     * Listings are compared as lists, so the interpreter must return exactly the created vendors'
     * listings in creation order.
     */
    def allVendorListingsFound(eval: Eval)(fs: List[Long => Vendor]): Boolean =
      eval(for {
        vs1 <- createVendorG[VendorExpr, List](fs)
        c <- findAllVendorListings[VendorExpr]
      } yield vs1.map(_.toVendorListing).toList === c.xs.toList)

    /**
     * Expected ids are the created vendors whose users contain uid; with three vendors and only
     * one listing uid, the search must return exactly that one.
     */
    def vendorsFoundForUserId(eval: Eval)(fs: List[Long => Vendor], uid: Long): Boolean =
      eval(for {
        vs1 <- createVendorG[VendorExpr, List](fs).map(_.filter(v => v.users.contains(uid)).toSet)
        vs2 <- findVendorsForUserId[VendorExpr](uid).toStream.map(_.toSet)
      } yield vs1.map(id(_)) === vs2.map(id(_)))

    case class VendorQueryData(fs: List[Long => Vendor], q: VendorQuery)

    /**
     * The expected page is modelled in memory and compared as ordered streams of ids, so ordering
     * matters. Example: names b, a, c, no search, skip 1, limit 1: sorted a, b, c, drop one gives
     * b, c, take one gives b, so the interpreter must return only b.
     */
    def vendorsFoundWithQuery(eval: Eval)(vqd: VendorQueryData, skip: Int, limit: Int): Boolean = {
      def matches(v: Vendor): Boolean =
        // Without a search term every vendor matches; otherwise the name must contain the term.
        vqd.q.search.cata(s => v.name.contains(s), true)

      def order(v1: Vendor, v2: Vendor): Boolean = {
        vqd.q.sort match {
          // DefaultVendorSort orders by name ascending, using the lt comparison from the scalaz
          // syntax imported above.
          case DefaultVendorSort => v1.name lt v2.name
        }
      }

      eval(for {
        vs1 <- createVendorG[VendorExpr, List](vqd.fs).map {
          // Dropping before taking mirrors QueryBounds(skip, limit), so skip counts from the first
          // sorted match.
          _.toStream.filter(matches).sortWith(order).drop(skip).take(limit)
        }
        // The same query and bounds go to the interpreter, whose cursor contents are compared
        // against the modelled page.
        vs2 <- findAllVendors[VendorExpr](q = vqd.q, bounds = some(QueryBounds(skip, limit))).map(_.xs.toStream)
      } yield vs1.map(id(_)) === vs2.map(id(_)))
    }
  }
}
