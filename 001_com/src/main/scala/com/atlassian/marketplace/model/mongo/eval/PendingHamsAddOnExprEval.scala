/*
 * Interprets a free-monad program of pending add-on instructions against a MongoDB collection,
 * producing an IO action. The DAO is created once inside IO. Each instruction runs one DAO call
 * and hands the result to the instruction's continuation. The loop then resumes until a plain
 * value remains.
 */
package com.atlassian.marketplace.model.mongo.eval

import com.atlassian.marketplace.expr.{CreatePendingHamsAddOn, FindOnePendingHamsAddOn, PendingHamsAddOnExpr, UpdatePendingHamsAddOn}
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.mongo.QueryDSL._
import com.atlassian.marketplace.model.mongo._

import com.mongodb.casbah.MongoDB
import com.mongodb.casbah.Imports._

import scalaz._, Scalaz._
import scalaz.effect.IO

object PendingHamsAddOnExprEval {
  type F[A] = Free[PendingHamsAddOnExpr, A]

  private def pendingHamsAddOnDao(db: MongoDB) =
    createDao[PendingHamsAddOn, Long]("pendingHamsAddOns")(db)

  def apply(db: MongoDB): IO[NaturalTransformation[F, IO]] = {
    for {
      dao <- pendingHamsAddOnDao(db)
    } yield {
      // Handles one instruction per step and recurses through the IO bind, so each DAO call's
      // result is ready before the next step is built.
      def evalStep[A](e: F[A]): IO[A] =
        e.resume match {
          case -\/(e) => e match {
            case i: CreatePendingHamsAddOn[t] =>
              Dao.create(i.f)(dao, db) >>= (i.g ⋙ evalStep)

            case i: UpdatePendingHamsAddOn[t] =>
              // The update function is applied to the stored object first, so the DAO receives
              // both the old and the new value.
              Dao.update(i.o, i.f(i.o))(dao) >>= (i.g ⋙ evalStep)

            case i: FindOnePendingHamsAddOn[t] => i.e match {
              case Left(a) => Dao.find(a)(dao) >>= (i.f ⋙ evalStep)
              // look the add-on up by its key
              case Right(b) => Dao.findOneQ("addOn.key" :== b)(dao) >>= (i.f ⋙ evalStep)
            }
          }
          case \/-(a) => a.point[IO]
        }
      new NaturalTransformation[F, IO] {
        def apply[A](e: F[A]): IO[A] = evalStep(e)
      }
    }
  }
}
