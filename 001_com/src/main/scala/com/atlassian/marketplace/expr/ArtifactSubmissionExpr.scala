/*
 * Builds a free-monad vocabulary for creating, finding and deleting artifact submissions, injected
 * into any functor F so that an interpreter decides what each step does. Each smart constructor
 * suspends one case class whose continuation is Free.Return, and the Functor instance lets Free
 * chain further steps after it. The law trait checks an interpreter: after a create, looking up
 * its _id must return the same value, and after a delete it must return none.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._
import scalaz.{Free, _}
import Scalaz._

sealed trait ArtifactSubmissionExpr[+A]

object ArtifactSubmissionExpr {
  // Properties that any interpreter of these expressions is expected to satisfy
  trait ArtifactSubmissionExprLaw {
    /**
     * Holds only if the lookup by p1._id returns exactly p1; .run turns the OptionT back into a
     * Free of Option so the two can be compared.
     */
    def created(eval: Free[ArtifactSubmissionExpr, Boolean] => Boolean)(f: Long => ArtifactSubmission) =
      eval(for {
        p1 <- createArtifactSubmission[ArtifactSubmissionExpr](f)
        p2 <- findArtifactSubmissionById[ArtifactSubmissionExpr](p1._id).run
      } yield p1.some === p2)

    def deleted(eval: Free[ArtifactSubmissionExpr, Boolean] => Boolean)(f: Long => ArtifactSubmission) =
      eval(for {
        p1 <- createArtifactSubmission[ArtifactSubmissionExpr](f)
        _ <- deleteArtifactSubmission[ArtifactSubmissionExpr](p1)
        p2 <- findArtifactSubmissionById[ArtifactSubmissionExpr](p1._id).run
      } yield p2 === none[ArtifactSubmission])
  }

  implicit lazy val ArtifactSubmissionExprFunctor: Functor[ArtifactSubmissionExpr] = new Functor[ArtifactSubmissionExpr] {
    def map[A, B](e: ArtifactSubmissionExpr[A])(f: A => B): ArtifactSubmissionExpr[B] =
      e match {
        // Create and FindOne carry a continuation, so f is composed after it; Delete stores its
        // next value directly, so f is applied to that value.
        case CreateArtifactSubmission(c, g) => CreateArtifactSubmission(c, f.compose(g))
        case FindOneArtifactSubmission(id, g) => FindOneArtifactSubmission(id, f.compose(g))
        case DeleteArtifactSubmission(p, a) => DeleteArtifactSubmission(p, f(a))
      }
  }

  def createArtifactSubmissionG[F[+_], G[_]](fs: G[Long => ArtifactSubmission
  ])(implicit FF: Functor[F], FG: Injection[ArtifactSubmissionExpr, F], G: Traverse[G]): Free[F, G[ArtifactSubmission]] = {
    // sequence turns a G of single-step programs into one program returning a G of results, with
    // the steps in G's traversal order.
    G.sequence[({type λ[+α] = Free[F, α]})#λ, ArtifactSubmission](G.map(fs)(f => Free.Suspend[F, ArtifactSubmission](FG.inj(
      CreateArtifactSubmission(f, Free.Return[F, ArtifactSubmission](_))))))
  }

  def createArtifactSubmission[F[+_]](f: Long => ArtifactSubmission
  )(implicit FF: Functor[F], FG: Injection[ArtifactSubmissionExpr, F]): Free[F, ArtifactSubmission] = {
    // Using Id as G sequences the single function f, so the result is a bare ArtifactSubmission.
    createArtifactSubmissionG[F, Id](f)
  }

  def deleteArtifactSubmission[F[+_]](p: ArtifactSubmission)(implicit FF: Functor[F], FG: Injection[ArtifactSubmissionExpr, F]): Free[F, Unit] =
    Free.Suspend[F, Unit](FG.inj(DeleteArtifactSubmission(p, Free.Return[F, Unit](()))))

  def findArtifactSubmissionById[F[+_]](id: Long)(implicit FF: Functor[F], FG: Injection[ArtifactSubmissionExpr, F]): OptionT[({type λ[+α] = Free[F, α]})#λ, ArtifactSubmission] =
    // Wrapping in OptionT lets later steps bind to the found submission and stop when it is
    // absent.
    OptionT[({type λ[+α] = Free[F, α]})#λ, ArtifactSubmission](
      Free.Suspend[F, Option[ArtifactSubmission]](FG.inj(FindOneArtifactSubmission(id, Free.Return[F, Option[ArtifactSubmission]](_)))))

  val ArtifactSubmissionLaw = new ArtifactSubmissionExprLaw {}
}

case class CreateArtifactSubmission[A](f: Long => ArtifactSubmission, g: ArtifactSubmission => A) extends ArtifactSubmissionExpr[A]

case class FindOneArtifactSubmission[A](id: Long, f: Option[ArtifactSubmission] => A) extends ArtifactSubmissionExpr[A]

case class DeleteArtifactSubmission[A](p: ArtifactSubmission, a: A) extends ArtifactSubmissionExpr[A]
