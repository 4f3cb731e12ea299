/*
 * Defines the plugin-submission instructions as a functor and builds free-monad programs from
 * them. The Functor instance maps by composing onto each case's continuation, which is what lets
 * Free chain steps. Each smart constructor injects an instruction into any functor F that has an
 * Injection from PluginSubmissionExpr, suspends it, and ends with Return of the interpreter's
 * result. The law programs must evaluate to true: a created, updated or deleted submission must
 * read back as expected by id.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._
import scalaz.{concurrent=>_,_}

/**
 * Operations on plugin submissions, as a functor to be run through the free monad.
 */
trait PluginSubmissionExpr[+A]

object PluginSubmissionExpr {
  import Scalaz._
  import scalaz.Free._

  implicit lazy val PluginSubmissionExprFunctor: Functor[PluginSubmissionExpr] =
    new Functor[PluginSubmissionExpr] {
      def map[A, B](e: PluginSubmissionExpr[A])(f: A => B) = e match {
        case e @ CreatePluginSubmission(_, _) => e.copy(g = f compose e.g)
        case e @ UpdatePluginSubmission(_, _, _) => e.copy(g = f compose e.g)
        case e @ FindOnePluginSubmission(_, _) => e.copy(f = f compose e.f)
        // Delete holds no function, so its plain value a is transformed directly.
        case e @ DeletePluginSubmission(_, _) => e.copy(a = f(e.a))
      }
    }

  type PluginSubmissionF[F[+_], A] = Free[F, A]
  
  /**
   * Builds one Suspend per element of fs, then sequences them through Traverse so the creations
   * follow G's traversal order and the created submissions come back in the same shape.
   */
  def createPluginSubmissionG[F[+_], G[_]]
      (fs: G[Long => PluginSubmission])(implicit FF: Functor[F], FG: Injection[PluginSubmissionExpr, F], G: Traverse[G]): PluginSubmissionF[F, G[PluginSubmission]] =
    G.sequence[({type f[x] = PluginSubmissionF[F, x]})#f, PluginSubmission](G.map(fs) { f =>
      Suspend[F, PluginSubmission](FG.inj(CreatePluginSubmission(f, r => Return[F, PluginSubmission](r))))
    })
                             
  def createPluginSubmission[F[+_]: Functor](f: Long => PluginSubmission)
      (implicit FG: Injection[PluginSubmissionExpr, F]): PluginSubmissionF[F, PluginSubmission] =
    // Using Id as G reduces this to a single creation with a plain result.
    createPluginSubmissionG[F, Id.Id](f)
  
  def updatePluginSubmission[F[+_]: Functor](o: PluginSubmission, f: PluginSubmission => PluginSubmission)
      (implicit FG: Injection[PluginSubmissionExpr, F]): PluginSubmissionF[F, PluginSubmission] =
    Suspend[F, PluginSubmission](FG.inj(UpdatePluginSubmission(o, f, r => Return[F, PluginSubmission](r))))

  def deletePluginSubmission[F[+_]: Functor](p: PluginSubmission)
      (implicit FG: Injection[PluginSubmissionExpr, F]): PluginSubmissionF[F, Unit] =
    Suspend[F, Unit](FG.inj(DeletePluginSubmission(p, Return[F, Unit](()))))

  /**
   * OptionT lets for-comprehensions stop on a missing id, and the laws call run to get the raw
   * Option.
   */
  def findPluginSubmissionById[F[+_]: Functor](id: Long)
      (implicit FG: Injection[PluginSubmissionExpr, F]): OptionT[({type f[+x] = PluginSubmissionF[F,x]})#f, PluginSubmission] =
    OptionT[({type f[+x] = PluginSubmissionF[F,x]})#f, PluginSubmission] {
      Suspend[F, Option[PluginSubmission]](FG.inj(FindOnePluginSubmission(id, r => Return[F, Option[PluginSubmission]](r))))
    }

  trait PluginSubmissionExprLaw {
    import Id._
    
    def created(eval: PluginSubmissionF[PluginSubmissionExpr, Boolean] => Boolean)
               (f: Long => PluginSubmission) =
      eval(for {
        p1 <- createPluginSubmission[PluginSubmissionExpr](f)
        p2 <- findPluginSubmissionById[PluginSubmissionExpr](p1._id).run
      } yield some(p1) === p2)

    def updated(eval: PluginSubmissionF[PluginSubmissionExpr, Boolean] => Boolean)
               (f: Long => PluginSubmission, g: PluginSubmission => PluginSubmission) =
      eval(for {
        p1 <- createPluginSubmission[PluginSubmissionExpr](f)
        p2 <- updatePluginSubmission[PluginSubmissionExpr](p1, g)
        p3 <- findPluginSubmissionById[PluginSubmissionExpr](p1._id).run
      } yield some(p2) === p3)

    def deleted(eval: PluginSubmissionF[PluginSubmissionExpr, Boolean] => Boolean)(f: Long => PluginSubmission) =
      eval(for {
        p1 <- createPluginSubmission[PluginSubmissionExpr](f)
        _ <- deletePluginSubmission[PluginSubmissionExpr](p1)
        p2 <- findPluginSubmissionById[PluginSubmissionExpr](p1._id).run
      } yield p2 === none[PluginSubmission])
  }

  val pluginSubmissionLaw = new PluginSubmissionExprLaw { }
}
