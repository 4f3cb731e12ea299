/*
 * Interprets programs written as Free[PluginSubmissionExpr, A] as IO actions on the MongoDB
 * collection pluginSubmissions. apply first opens the DAO in IO. It then returns an evaluator that
 * runs the program one step at a time, until only a pure result is left.
 */
package com.atlassian.marketplace.model.mongo.eval

import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.model.PluginSubmission
import com.atlassian.marketplace.model.mongo.createDao
import com.atlassian.marketplace.model.mongo.Dao
import com.mongodb.casbah.MongoDB
import scalaz._
import scalaz.effect.IO
import scalaz.std.function._
import scalaz.syntax.compose._
import scalaz.syntax.monad._

object PluginSubmissionExprEval {
  private[this] def pluginSubmissionsDao(db: MongoDB) = createDao[PluginSubmission, Long]("pluginSubmissions")(db)
  
  def apply(db: MongoDB): IO[PluginSubmissionExprEval] =
    for { dao <- pluginSubmissionsDao(db) } yield new PluginSubmissionExprEval {
      // resume gives either the next pending operation (left) or the finished value (right). Each
      // left case runs its Dao call, feeds the result to the operation's continuation using ⋙, and
      // recurses through apply.
      def apply[A](e: Free[PluginSubmissionExpr, A]): IO[A] = e.resume match {
        case -\/(op) =>
          op match {
            case c: CreatePluginSubmission[t] =>
              Dao.create(c.f)(dao, db) >>= (c.g ⋙ apply)
            case u: UpdatePluginSubmission[t] =>
              val v = u.p
              // Dao.update receives both the current submission and the new one computed from it.
              Dao.update(v, u.f(v))(dao) >>= (u.g ⋙ apply)
            case r: FindOnePluginSubmission[t] =>
              Dao.find(r.id)(dao) >>= (r.f ⋙ apply)
            case d: DeletePluginSubmission[t] =>
              // The continuation of a delete is a program rather than a function, so >> discards
              // the result of remove.
              Dao.remove(d.p)(dao) >> apply(d.a)
          }
        case \/-(v) =>
          v.point[IO]
      } 
    }
}
