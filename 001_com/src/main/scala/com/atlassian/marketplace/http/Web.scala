package com.atlassian.marketplace.http

import com.atlassian.marketplace.MConfig
import com.atlassian.marketplace.expr.QueryBounds
import org.joda.time.Duration
import org.scala_tools.time.Imports._
import scalaz.Functor
import scalaz.Monad
import scalaz.syntax.monad._
import scalaz.std.string._
import scalaz.std.list._
import scalaz.std.option._
import scalaz.syntax.std.string._
import scalaz.syntax.std.option._

/**
 * Typeclass that defines capabilities for interacting with an HTTP request/response via a framework-independent wrapper interface.
 *
 * The effect type must provide a way to sequence these operations, and a way to represent an effect of calling the
 * [[Web#pass]] method.
 *
 * All methods that retrieve request state are meant to return the same values every time, i.e. if you are in some
 * effect context F and you do
 * {{{
 *   for { a <- W.rqParam("a"); b <- W.rqParam("a") } yield (a, b)
 * }}}
 * then "a" and "b" will always be equal.
 */
trait Web[M[_]] {
  
  /**
   * Retrieves all request headers matching the given key.
   */
  def rqHeaders(header: String): M[List[String]]
  
  /**
   * Retrieves the HTTP method for the request.
   */
  def rqMethod: M[String]
  
  /**
   * Retrieves all request parameters. This includes both URL query parameters and form parameters.
   */
  def rqParams: M[Map[String, List[String]]]
  
  /**
   * Returns the portion of the URL path, if any, that comes after the part that matches the route pattern on which
   * the client action was invoked.
   */
  def rqPathInfo: M[String]
  
  /**
   * Returns the part of this request's URL from the protocol name up to the query string in the first line of the HTTP request.
   */
  def rqURI: M[String]
  
  /**
   * Gets the IP address of the client or last proxy that sent the request.
   * If using Apache httpd or some other webserver in front of the app server, you probably want to use [[Web#rqRemoteAddrOrForwardedFor]]
   * instead. 
   */
  def rqRemoteAddr: M[String]
  
  /**
   * Sets the status code of the response.
   */
  def setResponseStatus(code: Int): M[Unit]
  
  /**
   * Sets a response header.
   */
  def setResponseHeader(header: String, value: String): M[Unit]
  
  /**
   * Retrieves all request parameters matching the given name. This includes only request parameters, not headers.
   */
  def rqParam(name: String)(implicit F: Functor[M]): M[List[String]] =
    // A name that is absent yields an empty list; join flattens the Option of a list into a plain
    // list.
    F.map(rqParams) { map => map.get(name).toList.join }
  
  /**
   * Retrieves all request parameters, returning only the first value if multiple values exist for each name.
   */
  def firstRqParams(implicit F: Functor[M]): M[Map[String, String]] =
    // Names whose value list is empty are dropped, so the later get never sees None.
    F.map(rqParams) { map => map.mapValues(_.headOption).filter(_._2.isDefined) mapValues (_.get) }
  
  /**
   * Retrieves a request parameter, returning the first value if multiple values exist.
   * The value is trimmed, and a blank value counts as absent.
   */
  def firstRqParam(name: String)(implicit F: Functor[M]): M[Option[String]] =
    // Only the first value is considered: if it is blank the result is None, even when later
    // values are not blank.
    F.map(rqParam(name)) { list => list.headOption map (_.trim) filter { !_.isEmpty } }
  
  /**
   * Ends processing of the request and immediately returns a response.
   */
  def finishWith(status: Int, headers: List[(String, String)] = Nil, entity: Option[String] = None): M[Nothing]
  
  /**
   * Indicates that the current handler is declining to process the request, so that the server can continue trying
   * other handlers, return a 404, etc.
   */
  def pass: M[Nothing]
}

object Web {
  /**
   * Summons the implicit instance, so callers can write Web[M].rqMethod.
   */
  def apply[M[+_]](implicit M: Web[M]): Web[M] = M
  
  val conflict = 409
  
  /**
   * The pattern prints a literal GMT, so the formatter has to be fixed to UTC; otherwise the local
   * zone's time would appear under the GMT label.
   */
  lazy val rfc1123DateFormat = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withZoneUTC
  
  /**
   * Retrieves the value of a request header; multiple header lines are joined with commas.
   */
  def rqHeader[M[+_]: Functor: Web](header: String): M[Option[String]] =
    // Several header lines become one comma-joined value, e.g. lines "a" and "b" give "a,b".
    rqHeaders[M](header) map { xs =>
      // No matching lines gives None rather than Some of an empty string.
      if (xs.isEmpty) none
      else some(xs mkString ",")
    }
  
  /**
   * Retrieves all request headers matching the given key.
   */
  def rqHeaders[M[+_]](header: String)(implicit M: Web[M]): M[List[String]] = M.rqHeaders(header)

  /**
   * Retrieves the HTTP method for the request.
   */
  def rqMethod[M[+_]](implicit M: Web[M]): M[String] = M.rqMethod
  
  /**
   * Retrieves all request parameters. This includes both URL query parameters and form parameters.
   */
  def rqParams[M[+_]](implicit M: Web[M]): M[Map[String, List[String]]] = M.rqParams

  /**
   * Returns the portion of the URL path, if any, that comes after the part that matches the route pattern on which
   * the client action was invoked.
   */
  def rqPathInfo[M[+_]](implicit M: Web[M]): M[String] = M.rqPathInfo
  
  /**
   * Gets the IP address of the client or last proxy that sent the request.
   * If using Apache httpd or some other webserver in front of the app server, you probably want to use [[Web#rqRemoteAddrOrForwardedFor]]
   * instead. 
   */
  def rqRemoteAddr[M[+_]](implicit M: Web[M]): M[String] = M.rqRemoteAddr
  
  /**
   * Returns the part of this request's URL from the protocol name up to the query string in the first line of the HTTP request.
   */
  def rqURI[M[+_]](implicit M: Web[M]): M[String] = M.rqURI
  
  /**
   * Retrieves all request parameters matching the given name. This includes only request parameters, not headers.
   */
  def rqParam[M[+_]](name: String)(implicit M: Web[M], F: Functor[M]): M[List[String]] = M.rqParam(name)
  
  /**
   * Sets the status code of the response.
   */
  def setResponseStatus[M[+_]](code: Int)(implicit M: Web[M]): M[Unit] = M.setResponseStatus(code)
  
  /**
   * Sets a response header.
   */
  def setResponseHeader[M[+_]](header: String, value: String)(implicit M: Web[M]): M[Unit] =
    M.setResponseHeader(header, value)
  
  /**
   * Sets a response header using the RFC1123 date format.
   */
  def setResponseDateHeader[M[+_]](header: String, value: DateTime)(implicit M: Web[M]): M[Unit] =
    // Dates are written in the fixed UTC RFC1123 form, e.g. "Tue, 01 Jan 2030 00:00:00 GMT".
    M.setResponseHeader(header, rfc1123DateFormat.print(value))
  
  /**
   * Retrieves all request parameters, returning only the first value if multiple values exist for each name.
   */
  def firstRqParams[M[+_]](implicit M: Web[M], F: Functor[M]): M[Map[String, String]] = M.firstRqParams
  
  /**
   * Retrieves a request parameter, returning the first value if multiple values exist.
   */
  def firstRqParam[M[+_]](name: String)(implicit M: Web[M], F: Functor[M]): M[Option[String]] = M.firstRqParam(name)
  
  /**
   * Retrieves a query string parameter as a boolean.
   */
  // TODO should we handle multiple values or blank values differently?
  def firstBooleanRqParam[M[+_]: Web: Functor](name: String, default: Boolean = false): M[Boolean] =
    // A missing, blank or unparseable value all give the default.
    firstRqParam[M](name) map { _ flatMap (_.parseBoolean.toOption) getOrElse default }
  
  /**
   * Retrieves a query string parameter as a Long.
   */
  // TODO should we handle multiple values or blank values differently?
  def firstLongRqParam[M[+_]: Web: Functor](name: String): M[Option[Long]] =
    // An unparseable value gives None, the same as a missing or blank one.
    firstRqParam[M](name) map { _ flatMap (_.parseLong.toOption) }

  /**
   * Indicates that the current handler is declining to process the request, so that the server can continue trying
   * other handlers, return a 404, etc.
   */
  def pass[M[+_]](implicit M: Web[M]): M[Nothing] = M.pass
  
  /**
   * Fails over to the next handler if the Option is empty; otherwise, lifts the value into the M context.
   * 
   * {{{
   *   (for {
   *     a <- params.get("a")
   *     m <- dao.findFoo(a)
   *   } yield m) orPass
   * }}}
   */
  def maybePass[M[+_]: Monad: Web, A](a: Option[A]): M[A] = a map { _.point[M] } getOrElse pass[M]
  
  /**
   * Fails over to the next handler if the argument is false; otherwise, lifts it into the M context.
   */
  def passUnless[M[+_]: Monad: Web](b: Boolean): M[Boolean] = if (b) b.point[M] else pass[M]
  
  /**
   * Ends processing of the request and immediately returns a response.
   */
  def finishWith[M[+_]](status: Int, headers: List[(String, String)] = Nil, entity: Option[String] = None)(implicit M: Web[M]): M[Unit] =
    M.finishWith(status, headers, entity)
  
  /**
   * Retrieves pagination bounds from the standard "offset" and "limit" request parameters. Defaults are set and
   * limits are enforced as per [[com.atlassian.marketplace.expr.QueryBounds]].
   */
  def getBounds[M[+_]: Monad: Web]: M[QueryBounds] = {
    // A missing, blank or non-numeric offset becomes 0.
    def parseOffset(o: Option[String]) =
      o flatMap (_.parseInt.toOption) getOrElse 0
    // Missing or unparseable limits get QueryBounds.defaultLimit; a parsed limit is capped at
    // QueryBounds.maxLimit.
    def parseLimit(l: Option[String]) =
      l.cata(s => math.min(s.parseInt.toOption getOrElse QueryBounds.defaultLimit, QueryBounds.maxLimit), QueryBounds.defaultLimit)
    for {
      // Both are read through firstRqParam, so only the first trimmed value counts and blank
      // counts as absent.
      offset <- Web.firstRqParam("offset")
      limit <- Web.firstRqParam("limit")
    } yield new QueryBounds(parseOffset(offset), parseLimit(limit))
  }
  
  /**
   * Gets the originating IP address of the client that sent the request, if available from the X-Forwarded-For header.
   *
   * The value of the X-Forwarded-For header (all lines joined with commas) is used if there is one, falling back to
   * the direct remote IP address if not.
   */
  def rqRemoteAddrOrForwardedFor[M[+_]: Monad: Web]: M[String] =
    // The whole joined header is returned, not just the first address, e.g. header lines "a" and
    // "b" give "a,b".
    for {
      xff <- Web.rqHeader[M]("X-Forwarded-For")
      // The direct remote address is read only when no X-Forwarded-For header is present.
      ip <- xff.cata(_.point[M], rqRemoteAddr[M])
    } yield ip 

  /**
   * Sets a permanent redirect response (301).
   */
  def movedPermanently[M[+_]: Web](loc: String): M[Unit] = finishWith(301, List("Location" -> loc))
  
  /**
   * Sets a temporary redirect response (302).
   */
  def redirect[M[+_]: Web](loc: String): M[Unit] = finishWith(302, List("Location" -> loc))

  /**
   * Sets an Expires header for the given duration from now, and Cache-Control headers as per [[Web#cacheControl]].
   */  
  def cacheFor[M[+_]: Monad: Web: MConfig](d: Duration, publicly: Boolean = true, noCache: Boolean = false): M[Unit] =
    for {
      // Expires is t plus d, and max-age is d in seconds, e.g. one hour gives
      // "max-age=3600,public".
      t <- DateTime.now.point[M]
      _ <- expires[M](t + d)
      _ <- cacheControl[M](some(d), publicly, noCache)
    } yield ()
  
  /**
   * Sets Cache-Control headers; if application caching is disabled, the value is always "no-cache".
   */
  def cacheControl[M[+_]: Monad: Web: MConfig](maxAge: Option[Duration] = None, publicly: Boolean = true, noCache: Boolean = false): M[Unit] =
    for {
      cache <- MConfig.configCache
      // With caching on, parts come in the order max-age, public or private, then no-cache, e.g.
      // "max-age=60,private,no-cache". With caching off, all arguments are ignored.
      value = if (cache)
          (maxAge map { d => "max-age=%d".format(d.toStandardSeconds.getSeconds) }).toList ++
          List(if (publicly) "public" else "private") ++
          (if (noCache) List("no-cache") else Nil)
        else
          "no-cache".point[List]
      // All parts go into one header value, separated by commas.
      _ <- setResponseHeader[M]("Cache-Control", value.mkString(","))
    } yield ()
  
  /**
   * Sets an Expires header value.
   */
  def expires[M[+_]: Monad: Web: MConfig](d: DateTime): M[Unit] =
    setResponseDateHeader("Expires", d)
  
  /**
   * Sets an Expires header to the specified time, and Cache-Control headers with the default settings.
   */
  def cacheUntil[M[+_]: Monad: Web: MConfig](d: DateTime): M[Unit] =
    // No maxAge is given, so Cache-Control is just "public" and Expires alone carries the time.
    expires[M](d) >> cacheControl[M]()
    
  /**
   * Sets a Last-Modified header value.
   */
  def lastModified[M[+_]: Monad: Web: MConfig](d: DateTime): M[Unit] =
    setResponseDateHeader("Last-Modified", d)

  // Adds orPass to M[Option[A]]
  case class WebOptionOps[M[+_], A](m: M[Option[A]]) {
    /**
     * An empty Option from m turns into pass; otherwise the value is lifted.
     */
    def orPass(implicit M0: Web[M], M: Monad[M]): M[A] = m >>= { maybePass[M, A](_) }
  }
  
  // Adds orPass to Option[A]
  case class OptionWebOps[A](a: Option[A]) {
    def orPass[M[+_]: Web: Monad]: M[A] = maybePass[M, A](a)    
  }
  
  /**
   * With Web._ imported, orPass can be called directly on an M[Option[A]] or an Option[A].
   */
  implicit def toWebOptionOps[M[+_]: Web, A](m: M[Option[A]]): WebOptionOps[M, A] = new WebOptionOps[M, A](m)
  implicit def toOptionWebOps[A](a: Option[A]): OptionWebOps[A] = new OptionWebOps[A](a)
}
