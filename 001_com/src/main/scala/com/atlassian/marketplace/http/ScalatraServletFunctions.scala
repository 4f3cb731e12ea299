/*
 * Turns the current Scalatra request and response into Kleisli steps and plain helpers that the
 * run methods of ScalatraFunctions can execute. Some readers use params directly, while
 * getQueryParam and getParamValues defer reading the raw servlet request into IO. Response helpers
 * set headers or halt only when their IO is performed, and several of them delegate to functions
 * such as headerK or cacheForK by passing this servlet. The self-type requires mixing this trait
 * into a ScalatraServlet so that request, response and params are in scope.
 */
package com.atlassian.marketplace.http

import com.atlassian.marketplace._
import com.atlassian.marketplace.model.stats.ClientContext
import com.atlassian.marketplace.model._
import org.joda.time.{ DateTime, Duration }
import org.scalatra._
import scalaz._
import Scalaz._
import scalaz.effect.IO

/**
 * This trait adds convenience methods that wrap Scalatra servlet request/response functions, several of them
 * returning Kleisli.
 */
trait ScalatraServletFunctions[C] extends ScalatraFunctions[C] { this: ScalatraServlet =>
  type StreamIO[+A] = StreamT[IO, A]

  def remoteAddr: String = remoteAddrOf(request)
  
  def getParam(n: String): Kleisli[IO, C, String] = pointK(params(n))
  
  /**
   * The parameter is read inside IO, so a missing one becomes None in OptionT, which orPass or or
   * can turn into a pass or a halt.
   */
  def getQueryParam(n: String): Kleisli[OptT, C, String] = Kleisli(c => OptionT(IO(Option(request.getParameter(n)))): OptT[String])
  
  def getParamValues(n: String): Kleisli[StreamIO, C, String] =
    // A null array, meaning no such parameter, becomes an empty stream; otherwise each value is
    // one StreamT element.
    Kleisli(c => StreamT.fromStream(IO(Option(request.getParameterValues(n)).map(_.toStream).getOrElse(Stream.empty[String]))): StreamIO[String])
  
  /**
   * Example: URI /a with query x=1 gives /a?x=1, and with no query string it gives just /a.
   */
  def requestUrl: String = request.getRequestURI + {
    val q = request.getQueryString; if (q == null) "" else "?" + q
  }

  // Variants of the Scalatra response helper methods that return Kleisli

  def movedPermanently[R](uri: String): Kleisli[IO, R, Unit] =
    // Location is set before the 301 halt, because halt ends the request.
    Kleisli(_ => IO(response.setHeader("Location", uri)) >> IO[Unit](halt(301)))

  def lastModified[R](d: Long): Kleisli[IO, R, Unit] = lastModifiedK[R](this)(d)

  def date[R](d: DateTime): Kleisli[IO, R, Unit] =
    Kleisli(_ => IO(response.setDateHeader("Date", d.getMillis)))

  def header[R](name: String, value: String): Kleisli[IO, R, Unit] = headerK[R](this)(name, value)

  def cacheFor[R:ConfigManager](d: Duration, publicly: Boolean = true): Kleisli[IO, R, Unit] = cacheForK[R](this)(d, publicly)
  
  def cacheControl[R:ConfigManager](maxAge: Option[Duration] = None, publicly: Boolean = true): Kleisli[IO, R, Unit] =
    cacheControlK[R](this)(maxAge, publicly)

  /**
   * The context type is Any, so this step fits a Kleisli over any context, whatever R is.
   */
  def expires[R](d: DateTime): Kleisli[IO, Any, Unit] = expiresK[Any](this)(d)

  def cacheUntil[R:ConfigManager](d: DateTime): Kleisli[IO, R, Unit] = cacheUntilK[R](this)(d)

  
  /**
   * Values are trimmed and a blank value counts as absent: "  " gives None and " a " gives
   * Some("a").
   */
  def param(n: String): Option[String] = params.get(n).map(_.trim).filter(!_.isEmpty)

  def booleanParam(b: String, default: Boolean = false): Boolean =
    // A value that fails to parse falls back to default, just as a missing one does.
    params.get(b).flatMap(_.parseBoolean.toOption).getOrElse(default)
  
  def longParam(b: String): Option[Long] = params.get(b).flatMap(_.parseLong.toOption)

  def intParam(b: String): Option[Int] = params.get(b).flatMap(_.parseInt.toOption)

  def redirectK(url: String): Kleisli[IO, C, Unit] = Kleisli(_ => IO(redirect(url)))

  def clientContext[C](implicit store: ApplicationStore[C]): Kleisli[IO, C, Option[ClientContext]] =
    clientContextK(request)

  def clientContextAndApplication[C](implicit store: ApplicationStore[C]): Kleisli[IO, C, Option[(ClientContext, Application)]] =
    clientContextAndApplicationK(request)
}
