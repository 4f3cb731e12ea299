/*
 * Defines the storage operations for applications as a functor of instructions, turns each one
 * into a scalaz Free program injected into any larger functor F, and states laws that an
 * interpreter of these programs should satisfy. Each instruction holds its inputs and a
 * continuation that turns the interpreter's answer into the next step of the program. The smart
 * constructors suspend a single instruction whose continuation just returns that answer. Optional
 * answers are wrapped in OptionT and stream answers in StreamT. The laws build small programs over
 * ApplicationExpr alone and pass them to a caller-supplied eval that runs them down to a Boolean.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.tags._
import com.atlassian.marketplace.model.tags.Id.IdOrder
import scalaz.{Free, _}
import scalaz.std.list._
import scalaz.std.option._
import scalaz.std.set._
import scalaz.syntax.equal._
import scalaz.syntax.functor._

/**
 * A is the rest of the program, which the interpreter resumes after it has carried out the
 * instruction; the Functor below maps only over that part.
 */
sealed trait ApplicationExpr[+A]
/**
 * The interpreter, not the caller, picks the new id and feeds it to f; g then receives the
 * application that f built.
 */
sealed case class CreateApplication[A](f: Application.Id => Application, g: Application => A) extends ApplicationExpr[A]
/**
 * Holds both the old and the new value, and its next step is a plain value because the update
 * gives no answer back.
 */
sealed case class UpdateApplication[A](o: Application, n: Application, a: A) extends ApplicationExpr[A]
sealed case class DeleteApplication[A](app: Application, a: A) extends ApplicationExpr[A]
/**
 * The continuation receives an Option, so the interpreter may answer with no application; the
 * appVersionAdded law expects that answer to match a later lookup by id.
 */
sealed case class AddApplicationVersion[A](app: Application, v: ApplicationVersion, f: Option[Application] => A) extends ApplicationExpr[A]
sealed case class DeleteApplicationVersion[A](app: Application, v: ApplicationVersion, f: Option[Application] => A) extends ApplicationExpr[A]
sealed case class FindAllApplications[A](f: Stream[Application] => A) extends ApplicationExpr[A]
/**
 * Left selects by id and Right by key, as findApplicationById and findApplicationByKey build them.
 */
sealed case class FindOneApplication[A](e: Application.Id Either String, f: Option[Application] => A) extends ApplicationExpr[A]
sealed case class FindOneApplicationSummary[A](e: Application.Id Either String, f: Option[ApplicationSummary] => A) extends ApplicationExpr[A]
sealed case class FindApplicationsWithStatus[A](s: ApplicationStatus, f: Stream[Application] => A) extends ApplicationExpr[A]
sealed case class FindApplicationSummariesWithStatus[A](s: ApplicationStatus, f: Stream[ApplicationSummary] => A) extends ApplicationExpr[A]
sealed case class FindApplicationByName[A](n: String, f: Option[Application] => A) extends ApplicationExpr[A]
sealed case class FindApplicationsWithIds[A](ids: List[Application.Id], f: Stream[Application] => A) extends ApplicationExpr[A]

object ApplicationExpr {
  implicit val ApplicationExprFunctor: Functor[ApplicationExpr] = new Functor[ApplicationExpr] {
    // Cases that hold a function get f composed after that function, while UpdateApplication and
    // DeleteApplication apply f directly to their stored next step; every other field is copied
    // unchanged, so mapping never alters what the instruction asks for.
    def map[A, B](a: ApplicationExpr[A])(f: A => B) = a match {
      case CreateApplication(f1, g) => CreateApplication(f1, f.compose(g))
      case UpdateApplication(o, n, a) => UpdateApplication(o, n, f(a))
      case DeleteApplication(a, x) => DeleteApplication(a, f(x))
      case AddApplicationVersion(app, v, f1) => AddApplicationVersion(app, v, f.compose(f1))
      case DeleteApplicationVersion(app, v, f1) => DeleteApplicationVersion(app, v, f.compose(f1))
      case FindAllApplications(f1) => FindAllApplications(f.compose(f1))
      case FindOneApplication(e, f1) => FindOneApplication(e, f.compose(f1))
      case FindOneApplicationSummary(e, f1) => FindOneApplicationSummary(e, f.compose(f1))
      case FindApplicationsWithStatus(s, f1) => FindApplicationsWithStatus(s, f.compose(f1))
      case FindApplicationSummariesWithStatus(s, f1) => FindApplicationSummariesWithStatus(s, f.compose(f1))
      case FindApplicationByName(n, f1) => FindApplicationByName(n, f.compose(f1))
      case FindApplicationsWithIds(ids, f1) => FindApplicationsWithIds(ids, f.compose(f1))
    }
  }

  /**
   * Builds one suspended CreateApplication per builder in fs and sequences them with G's Traverse,
   * so the creations run in traversal order. For example, a List of three builders yields a
   * program that creates three applications and returns them as a List in the same order.
   */
  def createApplicationG[F[+_], G[_]](fs: G[Application.Id => Application])(
    implicit FF: Functor[F], FG: ApplicationExpr :<: F, G: Traverse[G]
  ): Free[F, G[Application]] = G
    .sequence[({type λ[α] = Free[F, α]})#λ, Application](fs.map((f: Application.Id => Application) =>
      Free.Suspend[F, Application](FG.inj(CreateApplication(f, (a: Application) => Free.Return[F, Application](a))))))

  def createApplication[F[+_]](f: Application.Id => Application)(
      implicit FF: Functor[F], FG: ApplicationExpr :<: F): Free[F, Application] =
    // Using scalaz.Id.Id as G makes G[A] the same as A, so the traversal suspends exactly one
    // creation and returns a bare Application.
    createApplicationG[F, scalaz.Id.Id](f)
  def updateApplication[F[+_]](o: Application, n: Application)(
    implicit FF: Functor[F], FG: ApplicationExpr :<: F
  ): Free[F, Unit] = Free.Suspend[F, Unit](FG.inj(UpdateApplication(o, n, Free.Return[F, Unit](()))))
  def deleteApplication[F[+_]](a: Application)(
    implicit FF: Functor[F], FG: ApplicationExpr :<: F): Free[F, Unit] =
    Free.Suspend[F, Unit](FG.inj(DeleteApplication(a, Free.Return[F, Unit](()))))
  def addApplicationVersion[F[+_]](a: Application, v: ApplicationVersion)(
    implicit FF: Functor[F], FG: ApplicationExpr :<: F) : OptionT[({type λ[+α] = Free[F, α]})#λ, Application] =
    // Wrapping the result in OptionT lets callers chain steps with flatMap, which stops at None;
    // calling .run gives back the plain Free of Option.
    new OptionT[({type λ[+α] = Free[F, α]})#λ, Application](Free.Suspend[F, Option[Application]](
      FG.inj(AddApplicationVersion(a, v, (o: Option[Application]) => Free.Return[F, Option[Application]](o)))))
  def deleteApplicationVersion[F[+_]](a: Application, v: ApplicationVersion)(
    implicit FF: Functor[F], FG: ApplicationExpr :<: F) : OptionT[({type λ[+α] = Free[F, α]})#λ, Application] =
    new OptionT[({type λ[+α] = Free[F, α]})#λ, Application](Free.Suspend[F, Option[Application]](
      FG.inj(DeleteApplicationVersion(a, v, (o: Option[Application]) => Free.Return[F, Option[Application]](o)))))
  def findApplicationById[F[+_]](id: Application.Id)(
    implicit FF: Functor[F], FG: ApplicationExpr :<: F) : OptionT[({type λ[+α] = Free[F, α]})#λ, Application] =
    new OptionT[({type λ[+α] = Free[F, α]})#λ, Application](Free.Suspend[F, Option[Application]](
      FG.inj(FindOneApplication(Left(id), (a: Option[Application]) => Free.Return[F, Option[Application]](a)))))
  def findApplicationByKey[F[+_]](key: String)(
    implicit FF: Functor[F], FG: ApplicationExpr :<: F) : OptionT[({type λ[+α] = Free[F, α]})#λ, Application] =
    new OptionT[({type λ[+α] = Free[F, α]})#λ, Application](Free.Suspend[F, Option[Application]](
      FG.inj(FindOneApplication(Right(key), (a: Option[Application]) => Free.Return[F, Option[Application]](a)))))
  def findApplicationByName[F[+_]](name: String)(
    implicit FF: Functor[F], FG: ApplicationExpr :<: F) : OptionT[({type λ[+α] = Free[F, α]})#λ, Application] =
    new OptionT[({type λ[+α] = Free[F, α]})#λ, Application](Free.Suspend[F, Option[Application]](
      FG.inj(FindApplicationByName(name, (a: Option[Application]) => Free.Return[F, Option[Application]](a)))))
  def findApplicationSummaryByKey[F[+_]](key: String)(
    implicit FF: Functor[F], FG: ApplicationExpr :<: F) : OptionT[({type λ[+α] = Free[F, α]})#λ, ApplicationSummary] =
    new OptionT[({type λ[+α] = Free[F, α]})#λ, ApplicationSummary](Free.Suspend[F, Option[ApplicationSummary]](
      FG.inj(FindOneApplicationSummary(Right(key), (a: Option[ApplicationSummary]) => Free.Return[F, Option[ApplicationSummary]](a)))))
  def findAllApplications[F[+_]](
    implicit FF: Functor[F], FG: ApplicationExpr :<: F): StreamT[({type λ[+α] = Free[F, α]})#λ, Application] =
    // The interpreter answers with one whole Stream in a single step, and StreamT.fromStream only
    // lifts that Stream, so no further instructions run while the elements are walked.
    scalaz.StreamT.fromStream[({type λ[+α] = Free[F, α]})#λ, Application](Free.Suspend[F, Stream[Application]](
      FG.inj(FindAllApplications((s: Stream[Application]) => Free.Return[F, Stream[Application]](s)))))
  def findApplicationsWithStatus[F[+_]](s: ApplicationStatus)(
    implicit FF: Functor[F], FG: ApplicationExpr :<: F): StreamT[({type λ[+α] = Free[F, α]})#λ, Application] =
    scalaz.StreamT.fromStream[({type λ[+α] = Free[F, α]})#λ, Application](Free.Suspend[F, Stream[Application]](
      FG.inj(FindApplicationsWithStatus(s, (st: Stream[Application]) => Free.Return[F, Stream[Application]](st)))))
  def findApplicationSummariesWithStatus[F[+_]](s: ApplicationStatus)(
    implicit FF: Functor[F], FG: ApplicationExpr :<: F): StreamT[({type λ[+α] = Free[F, α]})#λ, ApplicationSummary] =
    scalaz.StreamT.fromStream[({type λ[+α] = Free[F, α]})#λ, ApplicationSummary](Free.Suspend[F, Stream[ApplicationSummary]](
      FG.inj(FindApplicationSummariesWithStatus(s, (st: Stream[ApplicationSummary]) => Free.Return[F, Stream[ApplicationSummary]](st)))))
  def findApplicationsWithIds[F[+_]](ids: List[Application.Id])(
    implicit FF: Functor[F], FG: ApplicationExpr :<: F): StreamT[({type λ[+α] = Free[F, α]})#λ, Application] =
    scalaz.StreamT.fromStream[({type λ[+α] = Free[F, α]})#λ, Application](Free.Suspend[F, Stream[Application]](
      FG.inj(FindApplicationsWithIds(ids, (s: Stream[Application]) => Free.Return[F, Stream[Application]](s)))))

  // Properties that an interpreter of ApplicationExpr programs is expected to satisfy.
  trait ApplicationExprLaw {
    import Free._
    import Application._

    /**
     * A newly created application must be found under its own id and compare equal to what
     * creation returned.
     */
    def created(eval: Free[ApplicationExpr, Boolean] => Boolean)(f: Application.Id => Application): Boolean =
      eval(
          for {
            a1 <- createApplication[ApplicationExpr](f)
            a2 <- findApplicationById[ApplicationExpr](a1._id).run
          } yield some(a1) === a2
      )

    def updated(eval: Free[ApplicationExpr, Boolean] => Boolean)(f: Application.Id => Application, g: Application => Application) : Boolean =
      eval(
          for {
            a1 <- createApplication[ApplicationExpr](f)
            // Bound with = rather than <-, so g runs as a pure function and adds no instruction to
            // the program.
            a2: Application = g(a1)
            _  <- updateApplication[ApplicationExpr](a1, a2)
            a3 <- findApplicationById[ApplicationExpr](a1._id).run
          } yield some(a2) === a3
      )

    /**
     * After deletion, looking up the same id must give none.
     */
    def deleted(eval: Free[ApplicationExpr, Boolean] => Boolean)(f: Application.Id => Application): Boolean = 
      eval(
          for {
            a1 <- createApplication[ApplicationExpr](f)
            _  <- deleteApplication[ApplicationExpr](a1)
            a2 <- findApplicationById[ApplicationExpr](a1._id).run
          } yield (a2 === none)
      )

    /**
     * The answer from adding the version must equal a fresh lookup, and that lookup must contain
     * v; if the lookup finds nothing, the law fails.
     */
    def appVersionAdded(eval: Free[ApplicationExpr, Boolean] => Boolean)(f: Application.Id => Application, v: ApplicationVersion): Boolean = 
      eval(
          for {
            a1 <- createApplication[ApplicationExpr](f)
            a2 <- addApplicationVersion[ApplicationExpr](a1, v).run
            a3 <- findApplicationById[ApplicationExpr](a1._id).run
          } yield (a2 === a3) && 
            a3.map(_.versions.exists(_ === v)).getOrElse(false)
      )

    def appVersionDeleted(eval: Free[ApplicationExpr, Boolean] => Boolean)(f: Application.Id => Application, v: ApplicationVersion): Boolean = 
      eval(
          for {
            a1 <- createApplication[ApplicationExpr](f)
            // Because this goes through OptionT's flatMap, the delete runs only if the add
            // returned Some, and a None from the add carries straight into a2. The final check
            // passes when a3 is None, but a2 must still equal a3.
            a2 <- addApplicationVersion[ApplicationExpr](a1, v)
              .flatMap(deleteApplicationVersion[ApplicationExpr](_, v)).run
            a3 <- findApplicationById[ApplicationExpr](a1._id).run
          } yield (a2 === a3) &&
            a3.map(a => !a.versions.exists(_ === v)).getOrElse(true)
      )

    def appFoundByKey(eval: Free[ApplicationExpr, Boolean] => Boolean)(f: Application.Id => Application): Boolean = 
      eval(
          for {
            a1 <- createApplication[ApplicationExpr](f)
            a2 <- findApplicationByKey[ApplicationExpr](a1.key).run
          } yield some(a1) === a2
      )

    def allAppsFound(eval: Free[ApplicationExpr, Boolean] => Boolean)(fs: List[Application.Id => Application]): Boolean = 
      eval(
          for {
            // Both sides are turned into sets and mapped through id before they are compared, so
            // equality means the interpreter reports exactly the created applications: none
            // missing and none extra.
            as1 <- createApplicationG[ApplicationExpr, List](fs).map(_.toSet)
            as2 <- findAllApplications[ApplicationExpr].toStream.map(_.toSet)
          } yield as1.map(id(_)) === as2.map(id(_))
      )

    def appsFoundWithStatus(eval: Free[ApplicationExpr, Boolean] => Boolean)(fs: List[Application.Id => Application], s: ApplicationStatus): Boolean =
      eval(
          for {
            // The filter by status happens locally on the created applications, and the result is
            // then compared with what the interpreter's status query returns.
            as1 <- createApplicationG[ApplicationExpr, List](fs).map(as => (as.filter(_.status === s)).toSet)
            as2 <- findApplicationsWithStatus[ApplicationExpr](s).toStream.map(_.toSet)
          } yield as1.map(id(_)) === as2.map(id(_))
      )

    def appFoundByName(eval: Free[ApplicationExpr, Boolean] => Boolean)(f: Application.Id => Application): Boolean =
      eval(
          for {
            a1 <- createApplication[ApplicationExpr](f)
            a2 <- findApplicationByName[ApplicationExpr](a1.name).run
          } yield some(a1) === a2
      )

    def appsFoundWithIds(eval: Free[ApplicationExpr, Boolean] => Boolean)(fs: List[(Application.Id => Application, Boolean)]): Boolean = 
      eval(
          for {
            // zip pairs each created application with its flag, and only those flagged true are
            // kept. For example, [(f1,true),(f2,false),(f3,true)] queries the ids of the first and
            // third applications, and the law then expects exactly those two back.
            as1 <- createApplicationG[ApplicationExpr, List](fs.map(_._1)).map(as => (as zip fs.map(_._2)).filter(_._2).map(_._1))
            as2 <- findApplicationsWithIds[ApplicationExpr](as1.map(_._id)).toStream.map(_.toSet)
          } yield as1.toSet.map(id(_: Application)) === as2.map(id(_))
      )
  }

  /**
   * A single shared instance of the laws; its methods hold no state, so the same instance works
   * for any interpreter.
   */
  lazy val applicationLaw: ApplicationExprLaw = new ApplicationExprLaw {}
}
