package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.Country.CountryEqual
import com.atlassian.marketplace.model.Country.CountryEntity
import tags.Id
import tags.Id.IdOrder

import scalaz.{Free, _}
import scalaz.syntax.all._
import scalaz.std.option.{optionEqual, some}
import scalaz.std.set.setOrder
import scalaz.std.list._

/** An algebra describing operations on [[Country]] entities.
  */
trait CountryExpr[+A]

/** Smart constructors and implementations for operations on [[CountryExpr]].
  */
object CountryExpr {

  /** The `Functor` for `CountryExpr`. This is required by `Free`. */
  implicit val CountryExprFunctor: Functor[CountryExpr] = new Functor[CountryExpr] {
    // Every CountryExpr case class needs a case here, or map throws a MatchError.
    def map[A, B](a: CountryExpr[A])(f: A => B) =
      a match {
        // Only the continuation g is composed with f; the builder f still takes a Long and returns
        // a Country.
        case c: CreateCountry[A] => c.copy(g = f.compose(c.g))
        case c: FindAllCountries[A] => c.copy(f = f.compose(c.f))
        case c: FindOneCountry[A] => c.copy(f = f.compose(c.f))
      }
  }

  /** Looks up a country entity by its key.
    * @param id the country id
    * @return the country, wrapped in an option
    */
  def findCountryById[FF[+_]](id: Long)(
    implicit FF: Functor[FF],
    FG: CountryExpr :<: FF): OptionT[Free[FF, +?], Country] =
    // A lookup that finds nothing yields None, not a failure.
    OptionT[Free[FF, +?], Country](Free.Suspend[FF, Option[Country]](
      FG.inj(FindOneCountry[Free[FF, Option[Country]]](id, Free.Return[FF, Option[Country]](_)))))

  /** Returns a stream that iterates over all countries. */
  def findAllCountries[FF[+_]]()(
    implicit FF: Functor[FF],
    FG: CountryExpr :<: FF): StreamT[Free[FF, +?], Country] =
    // The interpreter returns the whole Stream in one step, which StreamT then replays.
    StreamT.fromStream[Free[FF, +?], Country](Free.Suspend[FF, Stream[Country]](
      FG.inj(FindAllCountries[Free[FF, Stream[Country]]](Free.Return[FF, Stream[Country]](_)))))

  /** Laws that instances of CountryExpr[A] should satisfy. */
  trait CountryExprLaw {
    def created(eval: Free[CountryExpr, Boolean] => Boolean, f: Long => Country) = {
      val expr = for {
        c1 <- Free.Suspend[CountryExpr, Country](
          CreateCountry[Free[CountryExpr, Country]](f, Free.Return[CountryExpr, Country](_)))
        // Reading back by c1._id must return exactly the created country.
        c2 <- findCountryById[CountryExpr](c1._id).run
      } yield (some(c1) === c2)
      eval(expr)
    }

    def allCountriesFound(eval: Free[CountryExpr, Boolean] => Boolean, fs: List[Long => Country]) = {
      val expr = for {
        // Results are compared as sets of ids, so order and duplicates are ignored. The law holds
        // only if the store had no other countries beforehand.
        cs1 <- Traverse[List].sequence[({type λ[α] = Free[CountryExpr, α]})#λ, Country](fs.map(f =>
          (Free.Suspend[CountryExpr, Country](
            CreateCountry[Free[CountryExpr, Country]](f, Free.Return[CountryExpr, Country](_))): Free[CountryExpr, Country])))
          .map(_.toSet)
        cs2 <- findAllCountries[CountryExpr]().toStream.map(_.toSet)
      } yield cs1.map(tags.id[Country]) === cs2.map(tags.id[Country])
      eval(expr)
    }
  }

  implicit val countryLaw = new CountryExprLaw {}
}
