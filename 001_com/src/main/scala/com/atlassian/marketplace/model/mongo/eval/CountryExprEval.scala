/*
 * Runs a Free program of country operations as IO on the countries collection, the same way as the
 * artifact-submission evaluator but with no index.
 */
package com.atlassian.marketplace.model.mongo.eval

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.mongo._
import com.atlassian.marketplace.expr._
import scalaz._
import scalaz.effect.IO
import scalaz.syntax.applicative._

import com.mongodb.casbah.MongoDB

object CountryExprEval {
  private[this] def countryDao(db: MongoDB) =
    createDao[Country, Long]("countries")(db)

  def apply(db: MongoDB) =
    for {
      dao <- countryDao(db)
    } yield new CountryExprEval {
      def apply[A](e: Free[CountryExpr, A]): IO[A] =
         e.resume match {
           case -\/(expr) => expr match {
             // Each case runs one DAO call, passes its result to the step's continuation and
             // interprets the program that comes back.
             case CreateCountry(f, g) => Dao.create(f)(dao, db) flatMap (c => apply(g(c)))
             case FindOneCountry(id, f) => Dao.find(id)(dao) flatMap (c => apply(f(c)))
             case FindAllCountries(f) => Dao.findAll(dao) flatMap (cs => apply(f(cs)))
           }
           case \/-(a) => a.point[IO]
         }
    }
}
