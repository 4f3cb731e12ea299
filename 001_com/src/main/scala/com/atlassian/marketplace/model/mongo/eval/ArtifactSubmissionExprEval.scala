/*
 * Runs a Free program of artifact-submission operations as IO against MongoDB, one step at a time.
 * The DAO is built first, then each suspended step runs its DAO call and feeds the result into its
 * continuation, until the program finishes with a pure value.
 */
package com.atlassian.marketplace.model.mongo.eval

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.mongo._
import com.atlassian.marketplace.expr._
import scalaz._
import scalaz.effect.IO
import scalaz.std.function._
import scalaz.syntax.compose._
import scalaz.syntax.monad._

import com.mongodb.casbah.MongoDB

object ArtifactSubmissionExprEval {
  private[this] def artifactSubmissionsDao(db: MongoDB) =
    for {
      dao <- createDao[ArtifactSubmission, Long]("artifactSubmissions")(db)
      // The compound index on createdBy then date is set up after the DAO is created and before
      // the evaluator is handed out.
      _ <- index(dao.collection, "createdBy" -> 1, "date" -> 1)
    } yield dao

  def apply(db: MongoDB) =
    for {
      dao <- artifactSubmissionsDao(db)
    } yield new ArtifactSubmissionExprEval {
      def apply[A](e: Free[ArtifactSubmissionExpr, A]): IO[A] =
         e.resume match {
           case -\/(expr) => expr match {
             case CreateArtifactSubmission(f, g) =>
               // The created submission goes to g, and the Free program g returns is then
               // interpreted by apply.
               Dao.create(f)(dao, db) >>= (g ⋙ (apply(_)))

             case FindOneArtifactSubmission(id, f) =>
               Dao.find(id)(dao) >>= (f ⋙ (apply(_)))

             case DeleteArtifactSubmission(p, a) =>
               // The removal's result is discarded, and interpretation continues with the next
               // program a.
               Dao.remove(p)(dao) >> apply(a)
           }
           case \/-(a) =>
             a.point[IO]
         }
    }
}
