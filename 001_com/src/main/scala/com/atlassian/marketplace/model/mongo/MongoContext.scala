package com.atlassian.marketplace.model.mongo

import java.util.Timer

import com.atlassian.marketplace.expr.FileExpr
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.stats.Download
import com.mongodb.casbah.MongoDB
import com.mongodb.casbah.Imports._
import com.novus.salat.dao._
import scalaz.Free
import scalaz.~>
import scalaz.effect.IO

/**
 * Wraps a Mongo database together with the file store interpreter, DAOs, evaluators and timer used with it.
 */
case class MongoContext(db: MongoDB, gridfs: ({type l[a] = Free[FileExpr, a]})#l ~> IO, daos: Daos, eval: Evals, timer: Timer)

/**
 * Building the DAO is deferred in IO, so nothing touches Mongo until the result is run. The DAO is
 * yielded only after every index step has run.
 */
final class DownloadsDao extends (MongoDB => IO[SalatDAO[Download, Long]]) {
  def apply(db: MongoDB) = for {
    dao <- createDao[Download, Long]("downloads")(db)
    // In Mongo index pairs, 1 means ascending and -1 means descending. Field order matters,
    // because queries can use only a leading prefix of a compound index, starting with time here.
    _ <- compoundIndex(dao.collection, "time" -> -1, "clientContext.serverId" -> 1, "pluginId" -> 1, "buildNumber" -> 1)
    _ <- compoundIndex(dao.collection, "time" -> -1, "ipAddr" -> 1, "pluginId" -> 1, "buildNumber" -> 1)
    _ <- index(dao.collection, "time" -> -1)
  } yield dao
}

final class MarketingLabelsDao extends (MongoDB => IO[SalatDAO[MarketingLabel, Long]]) {
  def apply(db: MongoDB) = for {
    dao <- createDao[MarketingLabel, Long]("marketingLabels")(db)
    _ <- uniqueIndex(dao.collection, "name" -> 1)
  } yield dao
}

final class PluginsDao extends (MongoDB => IO[SalatDAO[Plugin, Long]]) {
  def apply(db: MongoDB) = for {
    dao <- createDao[Plugin, Long]("plugins")(db)
    _ <- uniqueIndex(dao.collection, "pluginKey" -> 1)
    _ <- index(dao.collection,
        "name" -> 1,
        "lastModified.date" -> -1,
        "vendorId" -> 1,
        "categories" -> 1,
        "marketingLabels" -> 1,
        "latestPublished.marketplaceType._typeHint" -> 1,
        "reviews.authorId" -> 1,
        "reviews.flaggedByAkismet" -> 1,
        "reviews.flags" -> 1)
    _ <- compoundIndex(dao.collection, "approval._typeHint"-> 1, "versions.compatibilities.application" -> 1, "versions.status._typeHint" -> 1)
  } yield dao
}

final class PendingHamsAddOnsDao extends (MongoDB => IO[SalatDAO[PendingHamsAddOn, Long]]) {
  /**
   * This collection gets no index steps, only the DAO itself.
   */
  def apply(db: MongoDB) = createDao[PendingHamsAddOn, Long]("pendingHamsAddOns")(db)
}
