/*
 * Holds an optional Greenzone client and supplies the implicit GreenzoneSales instance for this
 * context. init builds the context from optional config inside IO, and withGreenzoneContext feeds
 * that context to a caller's action. gzWrapClient runs a client call when a client exists and
 * otherwise yields a failure. It logs each failure and then returns the result unchanged.
 */
package com.atlassian.marketplace.external.greenzone

import com.atlassian.marketplace.GreenzoneConfig
import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.external.{ServiceGeneralError, ServiceError}
import org.slf4j.LoggerFactory

import scalaz._
import scalaz.Scalaz._
import scalaz.effect.IO

case class GreenzoneContext(client: Option[GreenzoneClient]) {
  def serviceName = "Greenzone"
}

object GreenzoneContext {
  val logger = LoggerFactory.getLogger(getClass)

  def init(config: Option[GreenzoneConfig]): IO[GreenzoneContext] =
    IO { GreenzoneContext(client = config.map(GreenzoneClient(_)))}

  def withGreenzoneContext[A](config: Option[GreenzoneConfig])
                  (f: GreenzoneContext => IO[A]): IO[A] =
    init(config).flatMap(f)

  implicit val GreenzoneSalesImpl: GreenzoneSales[GreenzoneContext] = new GreenzoneSales[GreenzoneContext] {
    def findSales(sq: SaleQuery, bounds: QueryBounds) =
      gzWrapClient(_.findSales(sq, bounds), "findSales(%s, %s)".format(sq, bounds))
  }

  def gzWrapClient[V](call: GreenzoneClient => IO[Validation[ServiceError, V]], desc: => String): Kleisli[IO, GreenzoneContext, Validation[ServiceError, V]] =
    Kleisli { ctx: GreenzoneContext =>
      for {
        // When config was None there is no client, so no database call happens and a
        // ServiceGeneralError saying Greenzone is not configured is returned.
        result <- ctx.client.cata(
          call(_),
          ServiceGeneralError("Greenzone is not configured").fail.point[IO]
        )
        // This step only logs; a success passes through without output, and a failure is logged at
        // error level with the call description.
        _ <- IO(result.fold(
          err => logger.error("Unexpected %s error for %s: %s".format(ctx.serviceName, desc, err)),
          _ => ()))
      } yield result
    }
}
