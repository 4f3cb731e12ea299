package com.atlassian.marketplace.http

import com.atlassian.marketplace._
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.model.stats.ClientContext
import com.atlassian.marketplace.model._
import scalaz._
import Scalaz._
import scalaz.effect.IO
import _root_.net.debasishg.sjson.json._
import _root_.net.debasishg.sjson.json.JsonSerialization._
import dispatch.json._
import javax.servlet.http.HttpServletRequest
import org.scalatra.{ halt, pass }

/**
 * This trait provides many useful request/response/MVC-related functions in two forms: one that works with
 * Scalaz Kleisli types, and one that doesn't.
 */
trait ScalatraFunctions[C] {
  type OptT[+A] = OptionT[IO, A]
  type KIO[+A] = Kleisli[IO, C, A]
  /**
   * Left(None) means pass to the next route, Left(Some(h)) means halt with h, and Right carries
   * the value.
   */
  type ResultT[+A] = EitherT[IO, Option[Halt], A]

  def ctx: C
  def ConnectionM: ConnectionManager[C]

  /**
   * The Kleisli runs inside withConnection, and unsafePerformIO makes its effects happen right
   * here, on the calling thread.
   */
  def run[A](f: Kleisli[IO, C, A]): A = ConnectionManager.withConnection(f(ctx))(ctx)(ConnectionM).unsafePerformIO
  
  // Runs this effect computation; if the OptionT value is None, runs the given failure action
  def runOr[A](fail: => IO[A], f: Kleisli[OptT, C, A]): A =
    // The fail action is chained after withConnection returns, so it runs outside the connection
    // scope.
    ConnectionManager.withConnection(f(ctx).run)(ctx)(ConnectionM).flatMap(_.map(a => IO(a)).getOrElse(fail).map((a: A) => a)).unsafePerformIO
  
  // Runs this effect computation; if the OptionT value is None, calls pass
  def runOrPass[A](f: Kleisli[OptT, C, A]): A = runOr(passIO, f)
  
  // Runs this effect computation; if the EitherT value is Left[Option[Halt]], halts with the given Halt or,
  // if the option is None, calls pass
  def runOrHalt[A](f: Kleisli[ResultT, C, A]): A = {
    // Left(None) becomes pass and Left(Some(h)) becomes halt. Either one runs only after the
    // connection work has finished.
    val err: Option[Halt] => IO[A] = h => h.map(haltIO(_)).getOrElse(passIO)
    ConnectionManager.withConnection(f(ctx).run)(ctx)(ConnectionM).flatMap(_.fold(err, a => IO(a))).unsafePerformIO
  }


  /**
   * A body of None is sent as an empty body by haltIO.
   */
  case class Halt(status: Int, body: Option[String] = None)

  trait KIOPimp[C, A] {
    def k: Kleisli[IO, C, A]

    // Lifts this Kleisli over IO into the EitherT-based Kleisli in which short-circuiting can be done with a Halt.
    def liftHaltOrValue: Kleisli[ResultT, C, A] = k.mapK[ResultT, A](EitherT.right(_))
  }

  trait KOptionIOPimp[C, A] {
    def k: Kleisli[OptT, C, A]

    // Converts a Kleisli that uses OptionT to one that uses EitherT, by specifying that if the value is None, we
    // should pass to another Scalatra route.
    def orPass: Kleisli[ResultT, C, A] = k.mapK(valueOr(None))

    // Converts a Kleisli that uses OptionT to one that uses EitherT, by specifying that if the value is None, we
    // should halt with the specified value.
    def or(h: Halt): Kleisli[ResultT, C, A] = k.mapK[ResultT, A](v => EitherT(v.run.map(_ \/> Some(h))))
    
    // Suppresses the normal result value of this Kleisli: if it yields a value, halts with the given Halt;
    // if it yields None, continues with Unit.
    def and(h: Halt): Kleisli[ResultT, C, Unit] =
      // This inverts the usual sense: a present value stops the chain with h, and an absent one
      // lets it go on. It suits checks like "must not already exist".
      k.map(_ => ()).mapK[ResultT, Unit](a => EitherT(a.run.map(o => if (o.isDefined) -\/(Some(h)) else \/-(()))))
  }
  
  /**
   * On a parse failure this halts with 400 and a JSON body {"errors": [...]}. If serialising the
   * errors fails, the 400 has an empty body.
   */
  def parseJson[A](str: String)(implicit reads: Reads[A]): Kleisli[ResultT, C, A] =
    fromjson[A](Js(str)).fold(
      nel => haltK(badRequest(
         tojson(Map("errors" -> nel.list))(
           DefaultProtocol.mapFormat(DefaultProtocol.StringFormat, DefaultProtocol.listFormat(DefaultProtocol.StringFormat))
           ).map(_.toString).toOption)),
      pointK(_)
    )

  /**
   * Blank or whitespace-only input gives None. Unlike parseJson, malformed JSON also gives None
   * and never halts.
   */
  def parseOptionalJson[A](str: String)(implicit reads: Reads[A]): Kleisli[ResultT, C, Option[A]] = 
    if (str.trim.isEmpty) pointK(None)
    else fromjson[A](Js(str)).fold(_ => pointK(None), a => pointK(Some(a)))
    
  // Checks that the specified Account exists and has the admin flag; otherwise, halts
  def runAsAdmin[A](account: Option[Account], f: Account => Kleisli[IO, C, A]): A =
    // f's result is always wrapped in Right, so only the admin check can halt here.
    runAsAdminOrHalt(account, a => f(a).mapK[ResultT, A](io => EitherT(io.map(\/-(_): Option[Halt] \/ A))))

  // Checks that the specified Account exists and has the admin flag; otherwise, passes to another Scalatra route
  def runAsAdminOrPass[A](account: Option[Account], f: Account => Kleisli[OptT, C, A]): A = {
    // Only f's None passes. A missing or non-admin account still halts with 404.
    runAsAdminOrHalt(account, a => f(a).mapK[ResultT, A](ot => EitherT(ot.run.map(_ \/> None))))
  }

  // Checks that the specified Account exists and has the admin flag; otherwise, halts with a 404
  def runAsAdminOrHalt[A](account: Option[Account], f: Account => Kleisli[ResultT, C, A]): A =
    // An account that exists but lacks isAdmin gets the same 404 as no account at all.
    runOrHalt(liftKOIO[C, Account](account.filter(_.isAdmin)).or(notFound).flatMap(f))
  
  // Checks that the specified Account exists; otherwise, halts with a 404
  def runAsUserOrHalt[A](account: Option[Account], f: Account => Kleisli[ResultT, C, A]): A =
    runOrHalt(liftKOIO[C, Account](account).or(notFound).flatMap(f))

  
  /**
   * A halt of None turns an empty OptionT into a pass, not a halt.
   */
  def valueOr(halt: Option[Halt]):NaturalTransformation[OptT, ResultT] =
    new NaturalTransformation[OptT, ResultT] {
      def apply[A](b: OptT[A]): ResultT[A] = EitherT(b.run.map(_ \/> halt))
    }
  
  /**
   * pass is deferred in IO, so it fires only when the computation is performed.
   */
  def passIO[A]: IO[A] = IO(pass())
  
  def haltIO[A](h: Halt): IO[A] = IO(halt(h.status, h.body.getOrElse("")))

  /**
   * The context is ignored. The Left short-circuits every later flatMap in the chain.
   */
  def haltK[C, A](h: Halt): Kleisli[ResultT, C, A] = Kleisli[ResultT, C, A]((_:C) => EitherT(IO(-\/(Some(h)))))
  
  val noContent = Halt(204)
  val unauthorized = Halt(401)
  val forbidden = Halt(403)
  val notFound = Halt(404)
  val unsupportedMediaType = Halt(415)
  val notModified = Halt(304)
  
  def noContentIO[A] = haltIO[A](noContent)
  def noContentK[C, A] = haltK[C, A](noContent)
  def badRequest(body: Option[String] = None) = Halt(400, body)
  def badRequestIO[A](body: Option[String] = None) = haltIO[A](badRequest(body))
  def badRequestK[C, A](body: Option[String] = None) = haltK[C, A](badRequest(body))
  def conflict(body: Option[String] = None) = Halt(409, body)
  def conflictIO[A](body: Option[String] = None) = haltIO[A](conflict(body))
  def conflictK[C, A](body: Option[String] = None) = haltK[C, A](conflict(body))
  def unauthorizedIO[A] = haltIO[A](unauthorized)
  def unauthorizedK[C, A] = haltK[C, A](unauthorized)
  def forbiddenIO[A] = haltIO[A](forbidden)
  def forbiddenK[C, A] = haltK[C, A](forbidden)
  def notFoundIO[A] = haltIO[A](notFound)
  def notFoundK[C, A] = haltK[C, A](notFound)
  def unsupportedMediaTypeIO[A] = haltIO[A](unsupportedMediaType)
  def unsupportedMediaTypeK[C, A] = haltK[C, A](unsupportedMediaType)
  def notModifiedIO[A] = haltIO[A](notModified)
  def notModifiedK[C, A] = haltK[C, A](notModified)
  
  implicit def pimpKOptionIO[C, A](kl: Kleisli[OptT, C, A]): KOptionIOPimp[C, A] = new KOptionIOPimp[C, A] { def k = kl }
  
  implicit def pimpKIO[C, A](kl: Kleisli[IO, C, A]): KIOPimp[C, A] = new KIOPimp[C, A] { def k = kl }
  
  def requireThat(f: Kleisli[IO, C, Boolean]): Kleisli[OptT, C, Unit] =
    // If the IO yields false, the result is None and the rest of the OptT chain is skipped.
    f.liftMK[OptionT].flatMap(b => liftKOIO[C, Unit](b.option(())))
  
  def requireThat(b: Boolean): Kleisli[OptT, C, Unit] = liftKOIO[C, Unit](b.option(()))

  def clientContextK[C](request: HttpServletRequest)(implicit store: ApplicationStore[C]): Kleisli[IO, C, Option[ClientContext]] =
    clientContextAndApplicationK(request) map { _ map { case (ctx, _) => ctx } }
  
  def clientContextAndApplicationK[C](request: HttpServletRequest)(implicit store: ApplicationStore[C]): Kleisli[IO, C, Option[(ClientContext, Application)]] =
    // With no client-info header, the result is None and parsing never runs.
    Option(request.getHeader(ClientContext.clientInfoHttpHeader)).map { s =>
      collectKO(ClientContext.parse(s, Option(request.getHeader("User-Agent"))))
    }.sequenceU map { _.flatten }
    
  def requireSenK[C](request: HttpServletRequest)(implicit store: ApplicationStore[C]): Kleisli[ResultT, C, String] = for {
    // A missing client context and a missing SEN get different 400 messages.
    ctx <- clientContextK(request).mapK[OptT, ClientContext](io => OptionT[IO, ClientContext](io)) or badRequest(Some("missing client context"))
    sen <- liftKOIO[C, String](ctx.sen) or badRequest(Some("missing SEN"))
  } yield sen

  def remoteAddrOf(request: HttpServletRequest): String =
    // The X-Forwarded-For value is returned verbatim and may list several comma-separated
    // addresses. Without that header, the socket peer address is used.
    Option(request.getHeader("X-Forwarded-For")).getOrElse(request.getRemoteAddr)

  def originOf(request: HttpServletRequest): Option[String] = Option(request.getHeader("Origin"))
  
  /**
   * A present but empty parameter gives Some("").
   */
  def sen(request: HttpServletRequest): Option[String] = Option(request.getParameter("sen"))
}
