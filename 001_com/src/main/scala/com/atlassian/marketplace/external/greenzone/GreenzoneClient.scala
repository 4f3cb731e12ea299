/*
 * Opens a PostgreSQL database whose URL is built lazily from config, with the user and password
 * passed as query parameters. It runs sale lookups through GreenzoneTables and returns them inside
 * IO.
 */
package com.atlassian.marketplace.external.greenzone

import com.atlassian.marketplace.expr.QueryBounds
import com.atlassian.marketplace.external.{ServiceError, ServiceClientException}
import com.atlassian.marketplace.{Cursor, GreenzoneConfig}
import org.scalaquery.session.Database

import scalaz._
import scalaz.Scalaz._
import scalaz.effect.IO

case class GreenzoneClient(config: GreenzoneConfig)
{
  lazy val db = Database.forURL(jdbcUri, driver = "org.postgresql.Driver")

  private lazy val jdbcUri =
    "jdbc:postgresql://%s:%d/%s?user=%s&password=%s".format(config.host, config.port, config.db, config.username, config.password)

  def findSales(sq: SaleQuery, bounds: QueryBounds): IO[Validation[ServiceError, Cursor[PluginSale]]] =
    // Any exception thrown while the IO runs becomes a ServiceClientException failure instead of
    // escaping to the caller.
    IO(GreenzoneTables.findSales(db, sq, bounds).success).except {
      e => ServiceClientException(e).fail.point[IO]
    }
}
