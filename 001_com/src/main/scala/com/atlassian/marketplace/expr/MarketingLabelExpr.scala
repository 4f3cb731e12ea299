/*
 * Defines marketing-label store operations as a functor, plus constructors that lift each
 * operation into a Free program over any F that MarketingLabelExpr injects into. Each constructor
 * suspends one operation whose continuation hands its answer to Free.Return, so scripts compose in
 * for-comprehensions and have no effect until an interpreter runs them. Lookups come back wrapped
 * in OptionT or StreamT, and callers unwrap them with run or toStream. The law trait writes, as
 * Boolean scripts, the behaviour any interpreter must show.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._
import scalaz.{Functor, Id, Free, OptionT, StreamT, Traverse}
import scalaz.std.option._
import scalaz.std.list._
import scalaz.syntax.equal._

trait MarketingLabelExpr[+A]

object MarketingLabelExpr {
  /**
   * map composes f after each case's continuation, so the operation's data stays the same and only
   * what follows its answer changes. DeleteMarketingLabel holds a plain next value instead of a
   * function, so f is applied to that value at once.
   */
  implicit lazy val MarketingLabelExprFunctor: Functor[MarketingLabelExpr] = new Functor[MarketingLabelExpr] {
    def map[A,B](e: MarketingLabelExpr[A])(f: A => B): MarketingLabelExpr[B] = e match {
      case x: CreateMarketingLabel[A] => x.copy(g = f compose x.g)
      case x: UpdateMarketingLabel[A] => x.copy(g = f compose x.g)
      case x: UpdateMarketingLabelImage[A] => x.copy(f = f compose x.f)
      case x: DeleteMarketingLabel[A] => x.copy(a = f(x.a))
      case x: FindOneMarketingLabel[A] => x.copy(f = f compose x.f)
      case x: FindAllMarketingLabels[A] => x.copy(f = f compose x.f)
    }
  }

  /**
   * Each creation function in fs becomes a one-step Free program, and sequence chains these steps
   * in G's traversal order. For example, a List of two functions runs two creates in list order
   * and yields both labels.
   */
  def createMarketingLabelG[F[+_], G[_]](fs: G[Long => MarketingLabel])(
    implicit FF: Functor[F], FG: Injection[MarketingLabelExpr, F], G: Traverse[G]): Free[F, G[MarketingLabel]] =
      Traverse[G].sequence[({type λ[α] = Free[F, α]})#λ, MarketingLabel](
        Traverse[G].map(fs) { f =>
          (Free.Suspend[F, MarketingLabel](FG.inj(CreateMarketingLabel[Free[F, MarketingLabel]](f,
            l => Free.Return[F, MarketingLabel](l)))): Free[F, MarketingLabel])
        })
  def createMarketingLabel[F[+_]](f: Long => MarketingLabel)(
    implicit FF: Functor[F], FG: Injection[MarketingLabelExpr, F]): Free[F, MarketingLabel] =
    // With Id as G, fs is the single function itself and the result is one label.
    createMarketingLabelG[F, scalaz.Id.Id](f)

  def updateMarketingLabel[F[+_]](o: MarketingLabel)(f: MarketingLabel => MarketingLabel)
    (implicit FF: Functor[F], FG: Injection[MarketingLabelExpr, F]): Free[F, MarketingLabel] =
      Free.Suspend[F, MarketingLabel](FG.inj(UpdateMarketingLabel[Free[F, MarketingLabel]](o, f,
        l => Free.Return[F, MarketingLabel](l))))

  /**
   * The delete step carries Free.Return(()) as its next program because it yields no answer.
   */
  def deleteMarketingLabel[F[+_]](k: String)(implicit FF: Functor[F], FG: Injection[MarketingLabelExpr, F]): Free[F, Unit] =
    Free.Suspend[F, Unit](FG.inj(DeleteMarketingLabel[Free[F, Unit]](k, Free.Return[F, Unit](()))))

  /**
   * The OptionT wrapper makes a None from the interpreter stop the later OptionT steps, and
   * callers use run to get the raw Option.
   */
  def updateMarketingLabelImage[F[+_]](label: MarketingLabel, img: Option[Image])(implicit FF: Functor[F], FG: Injection[MarketingLabelExpr, F]) =
    OptionT[({type λ[+α] = Free[F, α]})#λ, MarketingLabel](
      Free.Suspend[F, Option[MarketingLabel]](FG.inj(UpdateMarketingLabelImage[Free[F, Option[MarketingLabel]]](label, img,
        o => Free.Return[F, Option[MarketingLabel]](o)))))

  def findMarketingLabelById[F[+_]](id: Long)(implicit FF: Functor[F], FG: Injection[MarketingLabelExpr, F]) =
    OptionT[({type λ[+α] = Free[F, α]})#λ, MarketingLabel](
      Free.Suspend[F, Option[MarketingLabel]](FG.inj(FindOneMarketingLabel[Free[F, Option[MarketingLabel]]](Left(id),
        o => Free.Return[F, Option[MarketingLabel]](o)))))

  def findMarketingLabelByKey[F[+_]](key: String)(implicit FF: Functor[F], FG: Injection[MarketingLabelExpr, F]) =
    OptionT[({type λ[+α] = Free[F, α]})#λ, MarketingLabel](
      Free.Suspend[F, Option[MarketingLabel]](FG.inj(FindOneMarketingLabel[Free[F, Option[MarketingLabel]]](Right(key),
        o => Free.Return[F, Option[MarketingLabel]](o)))))

  /**
   * Callers use toStream to get back a Free program of the whole Stream.
   */
  def findAllMarketingLabels[F[+_]](implicit FF: Functor[F], FG: Injection[MarketingLabelExpr, F]) =
    StreamT.fromStream[({type λ[+α] = Free[F, α]})#λ, MarketingLabel](
      Free.Suspend[F, Stream[MarketingLabel]](FG.inj(FindAllMarketingLabels[Free[F, Stream[MarketingLabel]]](
        s => Free.Return[F, Stream[MarketingLabel]](s)))))

  // Law that should be satisfied by all implementations of MarketingLabelExpr.
  trait MarketingLabelExprLaw {
    type MarketingLabelScript[A] = Free[MarketingLabelExpr, A]

    /**
     * Each law takes an interpreter eval and holds when eval returns true. Here, a label that was
     * just created must be found again by its _id.
     */
    def created(eval: MarketingLabelScript[Boolean] => Boolean, f: Long => MarketingLabel) = {
      eval {
        for {
          l1 <- createMarketingLabel[MarketingLabelExpr](f)
          l2 <- findMarketingLabelById[MarketingLabelExpr](l1._id).run
        } yield (some(l1) === l2)
      }
    }
    def updated(eval: MarketingLabelScript[Boolean] => Boolean, f: Long => MarketingLabel, g: MarketingLabel => MarketingLabel) = {
      eval {
        for {
          l1 <- createMarketingLabel[MarketingLabelExpr](f)
          l2 <- updateMarketingLabel[MarketingLabelExpr](l1)(g)
          l3 <- findMarketingLabelById[MarketingLabelExpr](l1._id).run
        } yield (some(l2) === l3)
      }
    }
    /**
     * The delete uses the label's name but the check looks it up by _id, so an interpreter must
     * remove the label that the name belongs to.
     */
    def deleted(eval: MarketingLabelScript[Boolean] => Boolean, f: Long => MarketingLabel) = {
      eval {
        for {
          l1 <- createMarketingLabel[MarketingLabelExpr](f)
          _ <- deleteMarketingLabel[MarketingLabelExpr](l1.name)
          l2 <- findMarketingLabelById[MarketingLabelExpr](l1._id).run
        } yield (l2 === none)
      }
    }
    /**
     * The image update's result must equal a later lookup, and that lookup's image must be exactly
     * i, so passing None must leave no image.
     */
    def imageUpdated(eval: MarketingLabelScript[Boolean] => Boolean, f: Long => MarketingLabel, i: Option[Image]) = {
      eval {
        for {
          l1 <- createMarketingLabel[MarketingLabelExpr](f)
          l2 <- updateMarketingLabelImage[MarketingLabelExpr](l1, i).run
          l3 <- findMarketingLabelById[MarketingLabelExpr](l1._id).run
        } yield (l2 === l3) && (l3.flatMap(_.image) === i)
      }
    }
    /**
     * Both lists are sorted by name, so the order of the results does not matter. Any label
     * already in the store would still make the lists differ.
     */
    def allFound(eval: MarketingLabelScript[Boolean] => Boolean, fs: List[Long => MarketingLabel]) = {
      eval {
        for {
          ls1 <- createMarketingLabelG[MarketingLabelExpr, List](fs)
          ls2 <- findAllMarketingLabels[MarketingLabelExpr].toStream
        } yield (ls1.sortBy(_.name) === ls2.sortBy(_.name).toList)
      }
    }
    def foundByKey(eval: MarketingLabelScript[Boolean] => Boolean, f: Long => MarketingLabel) = {
      eval {
        for {
          l1 <- createMarketingLabel[MarketingLabelExpr](f)
          l2 <- findMarketingLabelByKey[MarketingLabelExpr](l1.name).run
        } yield (some(l1) === l2)
      }
    }
  }

  /**
   * An implicit instance of the law with nothing left abstract, so code that needs it can find it
   * implicitly.
   */
  implicit lazy val marketingLabelLaw = new MarketingLabelExprLaw {}
}
