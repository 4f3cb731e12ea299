package com.atlassian.marketplace.model.mongo.script

import com.atlassian.marketplace.context.ApplicationContext
import com.atlassian.marketplace.external.hamlet.{HamsVendor, Hamlet}
import com.atlassian.marketplace.model.mongo.MongoContext
import com.atlassian.marketplace.model.{User, UserStore}
import scalaz.effect.IO
import scalaz.{Kleisli, OptionT}
import com.atlassian.marketplace.{liftKOIO, collectKO}
import scalaz.Scalaz._
import com.novus.salat._
import com.novus.salat.global._
import com.mongodb.casbah.Imports._
import com.mongodb.casbah.MongoDB

/**
 * Moves draft vendor payment info to HAMS.
 *
 * For any vendor records with a "draftHamsVendor" field, it will call HAMS to attempt to create or
 * update the corresponding payment details. If HAMS returns success, it will delete the draft field; otherwise,
 * the field is left there and the script can be re-run later.
 */
object SubmitDraftHamsVendors {
  def main(args: Array[String]): Unit = {
    runScript((c, m) => run(c, m), "move draft vendor payment info to HAMS")(args).unsafePerformIO()
  }

  def run(c: ApplicationContext, mongo: MongoContext): IO[Unit] = {
    updateVendors[ApplicationContext](mongo.db).run(c).map(_ => ())
  }

  def updateVendors[C: Hamlet: UserStore](db: MongoDB): Kleisli[IO, C, Unit] = {
    val vendors = db("vendors")

    def updateVendor(vendorO: DBObject): Kleisli[IO, C, Unit] = {
      def readHamsVendor(hamsVendorO: DBObject): Option[HamsVendor] =
        Option(grater[HamsVendor].asObject(hamsVendorO))

      def submitAndRemoveVendor(vendorO: DBObject, hamsVendor: HamsVendor, user: User) =
        Hamlet[C].createOrUpdatePaymentDetails(hamsVendor, user).map { updated =>
          if (updated.isSuccess) {
            // The draft is removed and saved only when HAMS reports success, so a failed
            // submission keeps the draft and a later run retries it.
            vendorO.remove("draftHamsVendor")
            vendors.save(vendorO)
          }
        }

      val getAndSubmit = for {
        // A vendor with no Long "createdBy" ends as None here and is skipped without touching its
        // draft.
        userId <- liftKOIO(vendorO.getAs[Long]("createdBy").map(User.Id(_)))
        user <- UserStore[C].find(userId)
        // A draft that is not a sub-document, or that salat maps to null, is skipped the same way.
        hamsVendor <- liftKOIO(vendorO.expand[DBObject]("draftHamsVendor").flatMap(readHamsVendor))
        _ <- submitAndRemoveVendor(vendorO, hamsVendor, user).liftMK[OptionT]
      } yield ()

      // There may or may not be a draft HAMS vendor in this vendor record. If there isn't, we'll collect a None.
      val getAndSubmitIfPresent = collectKO(getAndSubmit)
      getAndSubmitIfPresent.map(_ => ())
    }

    // Only vendor records that still carry a draft HAMS vendor are processed.
    val vendorsWithDraftInfo = vendors.find(MongoDBObject("draftHamsVendor" -> MongoDBObject("$exists" -> true))).snapshot().toStream
    // Vendors are submitted one at a time in cursor order.
    vendorsWithDraftInfo.map { vendorO =>
      updateVendor(vendorO)
    }.sequenceU.map(_ => ())
  }
}
