/*
 * Defines scheduled-job instructions for a Free monad over any functor that can inject them. The
 * functor lets Free chain steps onto each node, the constructors lift nodes into Free wrapped in
 * OptionT, and a law checks reservations against any given evaluator.
 */
package com.atlassian.marketplace.expr

import scalaz._
import Scalaz._
import org.scala_tools.time.Imports._

import com.atlassian.marketplace.model._

trait ScheduledJobExpr[+A]

object ScheduledJobExpr {
  import scalaz.Free._

  implicit val ScheduledJobExprFunctor: Functor[ScheduledJobExpr] =
    new Functor[ScheduledJobExpr] {
      def map[A,B](a: ScheduledJobExpr[A])(f: A => B): ScheduledJobExpr[B] = a match {
        // Mapping only composes onto the continuation, so the node's own fields pass through
        // unchanged.
        case a: FindOneScheduledJob[A] => a.copy(f = f.compose(a.f))
        case a: ReserveScheduledJob[A] => a.copy(f = f.compose(a.f))
      }
    }

  def findScheduledJob[F[+_]](id: String)(implicit FF: Functor[F], FG: Injection[ScheduledJobExpr, F]) =
    // The type lambda fixes Free's functor so OptionT receives a one-parameter type constructor.
    OptionT[({type λ[+α]=Free[F,α]})#λ,ScheduledJob](
      Suspend(FG.inj(FindOneScheduledJob(id, (option: Option[ScheduledJob]) => Return(option))))
    )

  def reserveScheduledJob[F[+_]](id: String, n: String, t: DateTime, p: Duration)(implicit FF: Functor[F], FG: Injection[ScheduledJobExpr, F]) =
    OptionT[({type λ[+α]=Free[F,α]})#λ,ScheduledJob](
      Suspend(FG.inj(ReserveScheduledJob(id, n, t, p, (option: Option[ScheduledJob]) => Return(option))))
    )

  trait ScheduledJobExprLaw {
    // After node1 reserves the job, a reservation attempt by node2 must leave node1 as the last node.
    def reserved(eval: Free[ScheduledJobExpr, Boolean] => Boolean,
        job: ScheduledJob): Boolean = {
      eval(reserveScheduledJob[ScheduledJobExpr](job._id, ServerNode.Id("node1"), DateTime.now,
          forceDuration(5 minutes)).run flatMap { _ =>
        reserveScheduledJob[ScheduledJobExpr](job._id, ServerNode.Id("node2"), DateTime.now,
            forceDuration(5 minutes)).run flatMap { _ =>
          findScheduledJob[ScheduledJobExpr](job._id).run map {
            // A job that cannot be found makes the law fail.
            _.map { sj => (sj.lastNode === some("node1")) } getOrElse false
          }
        }
      })
    }
  }

  val scheduledJobLaw = new ScheduledJobExprLaw {}
}
