package com.atlassian.marketplace.http.rest

import com.atlassian.marketplace.MAuth
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.http.Web
import scala.util.control.Exception._
import org.scala_tools.time.Imports._
import scalaz.Scalaz._
import scalaz.Monad
import bigtop.routes.core.PNil

package object resources {
  val apiVersion = List("rest", "1.0")

  val end = PNil

  val dateFormats = List({ s: String =>
      // A failed parse becomes None, so the next format is tried.
      catching(classOf[IllegalArgumentException]).opt(
          DateTimeFormat.forPattern("yyy-MM-dd").parseDateTime(s))
    },{ s: String =>
      catching(classOf[IllegalArgumentException]).opt(
          DateTimeFormat.forPattern("MM-dd-yyyy").parseDateTime(s))
    })

  def parseDateParam(paramName: String, params: Map[String, String]): Option[DateTime] =
      params.get(paramName).flatMap(parseDate(_))

  // The first format that parses the string wins.
  def parseDate(s: String): Option[DateTime] =
      // find yields Option[Option[DateTime]]; getOrElse flattens it, so None means no format
      // matched. Being a stream, later formats aren't tried once one succeeds.
      dateFormats.toStream.map(_(s)).find(_.isDefined).getOrElse(none[DateTime])

  def accountOrHaltUnauthorized[M[+_]: Monad: MAuth: Web]: M[Account] =
    for {
      o <- MAuth.authAccount[M]
      // With no authenticated account the request ends with 401 and no headers.
      a <- o.cata(_.point[M], Web[M].finishWith(401, Nil))
    } yield a
}
