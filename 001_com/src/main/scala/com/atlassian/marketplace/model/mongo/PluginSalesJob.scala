package com.atlassian.marketplace.model.mongo

import com.atlassian.marketplace.model._
import QueryDSL._
import Dao.{ findSomeQ, insert }
import Collection.rename
import com.atlassian.marketplace.external.hamlet._
import com.mongodb.casbah.MongoDB
import org.joda.time.LocalDate
import scalaz._
import Scalaz._
import scalaz.effect.IO

object PluginSalesJob {
  import com.atlassian.marketplace._
  import HamletContext._

  /* Each time we run this job, we make a new database collection, fill it completely with
   * updated data, and then rename it to "pluginSales".
   */
  def run(db: MongoDB, daos: Daos) = Kleisli[IO, HamletContext, Unit] { c ⇒
    def marketplacePlugins: IO[Stream[Plugin]] =
      findSomeQ(("approval._typeHint" :== PluginApproved.getClass.getName) and
                ("latestPublished.marketplaceType._typeHint" :== Marketplace.getClass.getName))(daos.plugins.plugins).map(_.toStream)

    def updatePlugins(plugins: Stream[Plugin], priceMap: Map[String, Float]): IO[Unit] =
      for {
        // A fresh random name per run keeps the live "pluginSales" untouched while data is
        // written.
        suffix ← IO(scala.util.Random.alphanumeric.take(8).mkString)
        dao ← createDao[PluginSales, Long]("pluginSales_" + suffix)(db)
        _ ← index(dao.collection, "recentGrossSales" → -1)
        _ ← (plugins map { plugin ⇒
          insert(PluginSales(plugin._id, plugin, priceMap.getOrElse(plugin.pluginKey, 0F)))(dao)
        }).sequenceU
        // Reached only after every insert succeeds, so a failed run leaves the previous collection
        // live.
        _ ← rename("pluginSales")(dao.collection)
        } yield ()

    def getPriceMap(vids: Stream[java.lang.Long]): IO[Map[String, Float]] =
      collectK(grossSalesByPlugin(vids)).map(_.toMap).run(c)

    // For each plugin, pick a public pricing and estimate its monthly sales based on that
    // price multipled by the number of licenses reported in the last 30 days.
    def grossSalesByPlugin(vids: Stream[java.lang.Long]) =
      for {
        vid ← liftKLIO(vids)
        report ← Hamlet[HamletKleisli].getVendorLicenseReport(vid, new LocalDate().minusDays(30).some).liftMK[StreamT]
        // A failed report contributes nothing for that vendor instead of failing the job.
        licenses ← liftKLIO(report.fold(_ ⇒ none, _ map readReport).toStream)
        pluginKey ← liftKLIO(licenses.keys.toStream)
        pricing ← Hamlet[HamletKleisli].findPricingByKey(pluginKey, true).liftMK[StreamT]
        gross ← liftKLIO(pricing.fold(_ ⇒ none, _ map (grossSalesForPlugin(_, licenses.getOrElse(pluginKey, Nil)))).toStream)
        } yield (pluginKey → gross)

    def readReport(r: VendorLicenseReport): Map[String, List[(String, String)]] =
      // Evaluation licenses are excluded; duplicates are kept, so each license counts once.
      r.license.filter(_.licenseType != "Evaluation").groupBy(_.addOnKey) mapValues { lics ⇒
        lics map { l ⇒ (l.licenseType, l.edition) } toList
      }

    def grossSalesForPlugin(pricing: HamsPricing, licenses: List[(String, String)]): Float = {
      // New-sale prices keyed by (license type, unit description)
      val priceMap = (pricing.item filter (_.saleType == "NEW") map { i ⇒ (i.licenseType, i.unitDescription.getOrElse("")) → i.usdAmount }).toMap
      // Pairs with no NEW price add 0, e.g. licenses priced 10, 10 and unmatched total 20.
      val sales = licenses map { l ⇒ priceMap.getOrElse(l, 0F) }
      sales.fold(0F)(_ + _)
    }

    for {
      plugins ← marketplacePlugins
      // Distinct so each vendor's report is fetched once.
      val vids = plugins map (_.vendorId) distinct

      priceMap ← getPriceMap(vids)
      _ ← updatePlugins(plugins, priceMap)
      } yield ()
  }
}
