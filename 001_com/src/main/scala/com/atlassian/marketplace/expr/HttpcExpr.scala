/*
 * Describes HTTP GET and POST requests as data carrying a continuation on HttpcResult, so they can
 * be built into Free monad programs and run later. The smart constructors inject a request into
 * any functor F containing HttpcExpr; the Functor instance lets Free chain later steps onto that
 * continuation. Connection failures form a closed error type shown through toString.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.URI
import scalaz._

/** Our no callbacks GADT and pattern functor.
 */
trait HttpcExpr[+A]
sealed case class GET[A](uri: URI, f: HttpcResult => A) extends HttpcExpr[A]
sealed case class POST[A](uri: URI, hdrs: Map[CaseInsensitive[String], String], data: Stream[(String, String)], f: HttpcResult => A) extends HttpcExpr[A]

/** Smart constructors.
 */
object HttpcExpr {
  def get[F[+_]](uri: URI)
              (implicit F: Functor[F],
               FG: HttpcExpr :<: F):
    Free[F, HttpcResult] =
    // The continuation wraps the result in Free.Return, so binding onto this value continues with
    // the raw HttpcResult.
    Free.Suspend[F, HttpcResult](FG.inj(GET(uri, (r: HttpcResult) => Free.Return[F, HttpcResult](r))))
  def post[F[+_]](uri: URI, hdrs: Map[CaseInsensitive[String], String], data: Stream[(String, String)])
              (implicit F: Functor[F],
               FG: HttpcExpr :<: F):
    Free[F, HttpcResult] =
    Free.Suspend[F, HttpcResult](FG.inj(POST(uri, hdrs, data, (r: HttpcResult) => Free.Return[F, HttpcResult](r))))

  /** Functor Implementation.
   */
  implicit lazy val HttpcExprFunctor: Functor[HttpcExpr] = new Functor[HttpcExpr] {
    def map[A,B](e: HttpcExpr[A])
                (f: A => B):
      HttpcExpr[B] =
      e match {
        // Mapping leaves the URI, headers and body unchanged and only post-composes f, so mapping
        // g over GET(u, k) yields GET(u, g compose k).
        case e: GET[A] => e.copy(f = f compose e.f)
        case e: POST[A] => e.copy(f = f compose e.f)
      }
  }
}

sealed trait HttpcConnError
case object HttpcConnTimeoutError extends HttpcConnError
sealed case class HttpcConnRefusedError(s: String) extends HttpcConnError
sealed case class HttpcConnProtocolError(s: String) extends HttpcConnError
sealed case class HttpcConnMiscError(s: String) extends HttpcConnError

object HttpcConnError {
  /**
   * Renders each error as its case-class toString, such as HttpcConnRefusedError(msg).
   */
  implicit lazy val HttpcConnErrorShow: Show[HttpcConnError] = Show.showFromToString[HttpcConnError]
}

/** Case class model of HTTP responses.
 */
sealed case class HttpcResponse(status: Int,
                                headers: Map[CaseInsensitive[String], List[String]],
                                entity: String)
