/*
 * Shared helpers for REST resources: the path prefix, a route terminator, lenient date parsing and
 * guards that end a request early. The guards return values in M, so resources chain them in
 * for-comprehensions. When a check fails, Web's finishWith ends the response with 401, 400 or 403
 * instead of yielding a value.
 */
package com.atlassian.marketplace.http.rest

import com.atlassian.marketplace.MAuth
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.http.Web
import scala.util.control.Exception._
import org.scala_tools.time.Imports._
import scalaz.Scalaz._
import scalaz.Monad
import bigtop.routes.core.PNil
import com.atlassian.marketplace.http.rest.representations.{Representation, RepresentationParser}

package object resources {
  val apiVersion = List("rest", "1.0")

  val end = PNil

  val dateFormats = List({ s: String =>
      catching(classOf[IllegalArgumentException]).opt(
          DateTimeFormat.forPattern("yyy-MM-dd").parseDateTime(s))
    },{ s: String =>
      catching(classOf[IllegalArgumentException]).opt(
          DateTimeFormat.forPattern("MM-dd-yyyy").parseDateTime(s))
    })

  def parseDateParam(paramName: String, params: Map[String, String]): Option[DateTime] =
      // A missing parameter and an unparsable value both give None.
      params.get(paramName).flatMap(parseDate(_))

  // The first format that parses the string wins.
  def parseDate(s: String): Option[DateTime] =
      // Because of toStream, each later format runs only if the earlier ones returned None.
      dateFormats.toStream.map(_(s)).find(_.isDefined).getOrElse(none[DateTime])

  def accountOrHaltUnauthorized[M[+_]: Monad: MAuth: Web]: M[Account] =
    for {
      o <- MAuth.authAccount[M]
      // None stops with 401 and no headers; Some(account) is lifted into M unchanged.
      a <- o.cata(_.point[M], Web[M].finishWith(401, Nil))
    } yield a

  /**
   * Reads the whole request body into memory, decoded as UTF-8.
   */
  def bodyOf(k: org.scalatra.ScalatraServlet) = scala.io.Source.fromInputStream(k.request.getInputStream, "UTF-8").mkString

  def badRequest[M[+_]: Web](message: String): M[Nothing] = Web[M].finishWith(400, Nil, some(message))

  def allowed[M[+_]: Monad: Web](b: Boolean): M[Unit] = if (b) ().point[M] else Web[M].finishWith(403, Nil)

  /** A body that does not parse as A ends with 400 and a message naming what was expected. */
  def parse[M[+_]: Monad: Web, A <: Representation: Manifest](body: String): M[A] =
    // Try turns any parser exception into None, which then takes the 400 path.
    scala.util.Try(RepresentationParser.parse[A](body)).toOption.cata(_.point[M],
      badRequest[M]("Invalid body: expected " + manifest[A].runtimeClass.getSimpleName + " as JSON"))
}
