/*
 * Interprets free-monad programs of VendorExpr operations into IO actions against the MongoDB
 * "vendors" collection. apply first builds the Salat DAO inside IO, then returns a natural
 * transformation that resumes the program one step at a time. Each step runs through the Dao or
 * Collection helpers, and its result is handed to the step's continuation, which is interpreted
 * again until a pure value remains. Contact, logo and icon changes share updateAndReload, which
 * writes the change and then re-reads the vendor through this same interpreter.
 */
package com.atlassian.marketplace.model.mongo.eval

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model.mongo.QueryDSL._
import scalaz.effect.IO
import scalaz.{Free, ~>, -\/, \/-}
import scalaz.Scalaz._
import com.novus.salat.dao.SalatDAO
import com.mongodb.casbah.MongoDB
import com.mongodb.casbah.Imports._
import com.novus.salat.grater
import com.novus.salat.global._
import java.util.Date

object VendorExprEval {
  import com.atlassian.marketplace.model.mongo._

  def vendorDao(db: MongoDB): IO[SalatDAO[Vendor, Vendor.Id]] = createDao[Vendor, Vendor.Id]("vendors")(db)

  def apply(db: MongoDB): IO[({type F[A] = Free[VendorExpr, A]})#F ~> IO] =
    for {
      vendorDao <- vendorDao(db)
    } yield new (({type F[A] = Free[VendorExpr, A]})#F ~> IO) {

      def apply[A](e: Free[VendorExpr, A]): IO[A] = {
        // A finished program comes back as \/- and is lifted into IO; a suspended step comes back
        // as -\/ and is handled below.
        e.resume match {
          case \/-(a) => a.point[IO]
          case -\/(expr) => expr match {
            case CreateVendor(vendorFetcher, r) =>
              Dao.create(vendorFetcher)(vendorDao, db) flatMap (v => apply(r(v)))
            case UpdateVendor(o, vendorUpdate, r) =>
              // The original vendor and its updated copy are both passed, with VersionedVendor as
              // the versioning instance, and the result n goes to the continuation.
              Dao.update[Vendor, Vendor.Id](o, vendorUpdate(o))(vendorDao)(Vendor.VersionedVendor) flatMap (n => apply(r(n)))
            case DeleteVendor(vendor, r) =>
              Dao.remove[Vendor, Vendor.Id](vendor)(vendorDao) flatMap (_ => apply(r))
            case AddVendorContact(vendor, contact, r) =>
              updateAndReload(vendor, $addToSet("users" -> contact._id)) flatMap (v => apply(r(v)))
            case UpdateVendorLogo(vendor, logo, r) =>
              // Some stores the image as an embedded document built by Salat; None removes the
              // field instead of storing null.
              val update = logo match {
                case Some(l) => $set("logo" -> grater[Image].asDBObject(l))
                case None    => $unset("logo")
              }
              // Composing r with apply gives the same result as v => apply(r(v)) in the other
              // cases.
              updateAndReload(vendor, update) >>= (r ⋙ (apply(_: Free[VendorExpr, A])))

            case UpdateVendorIcon(vendor, icon, r) =>
              val update = icon match {
                case Some(i) => $set("icon" -> grater[Image].asDBObject(i))
                case None    => $unset("icon")
              }
              updateAndReload(vendor, update) >>= (r ⋙ (apply(_: Free[VendorExpr, A])))

            case FindOneVendor(vid, r) =>
              Dao.find[Vendor, Vendor.Id](vid)(vendorDao) flatMap (vendor => apply(r(vendor)))
            case FindVendorByName(vendorName, r) =>
              Dao.findOneQ[Vendor, Vendor.Id](("name" $find vendorName))(vendorDao) flatMap (vendor => apply(r(vendor)))
            case FindAllVendors(query, bounds, r) =>
              // The sort is applied to the cursor first, then salatCursor applies the bounds.
              Dao.findSomeQ[Vendor, Vendor.Id](getDBQuery(query))(vendorDao) flatMap (vs =>
                apply(r(salatCursor(bounds)(vs.sort(orderBy = getSort(query))))))
            case FindAllVendorListings(r) =>
              // Only the projected fields are read, and readVendorListing turns each document into
              // an Option.
              val vs = Collection.findAll(vendorDao.collection, vendorListingSelector)
              (vs map (cursor(readVendorListing, None)(_))) >>= (r ⋙ (apply(_: Free[VendorExpr, A])))
            case FindVendorsForUserId(uid, r) =>
              Dao.findSomeQ[Vendor, Vendor.Id](("users" :== uid))(vendorDao) flatMap (vs => apply(r(vs.toStream)))
          }
        }
      }

      // MongoDB also returns _id unless it is excluded, which readVendorListing needs.
      private lazy val vendorListingSelector: MongoDBObject = MongoDBObject("name" -> 1, "lastModified.date" -> 1)

      private def readVendorListing(obj: MongoDBObject): Option[VendorListing] =
        (obj.getAs[Long]("_id").map(Vendor.Id(_)) |@|
          obj.expand[String]("name") |@|
          some(obj.expand[Date]("lastModified.date"))) { VendorListing.apply _ }

      // Writes the update together with the next object version, then reloads the vendor.
      private def updateAndReload(a: Vendor, update: DBObject): IO[Option[Vendor]] =
        for {
          _ <- Collection.update(MongoDBObject("_id" -> a._id),
                                 setNextObjVersion(a) ++ update)(
                                 vendorDao.collection)
          // The reload runs a findVendorById program through this interpreter, so the caller sees
          // the stored state after the write.
          n <- apply(VendorExpr.findVendorById[VendorExpr](a._id).run)
        } yield n
    }

  private def getDBQuery(query: VendorQuery): Query =
    // With a search term, vendors are matched by substring on name; without one, Top is used.
    query.search.cata[Query](s => "name" $findSubstr s, Top)

  private def getSort(query: VendorQuery): MongoDBObject = query.sort match {
    // DefaultVendorSort orders by name ascending.
    case DefaultVendorSort => MongoDBObject("name" -> 1)
  }
}
