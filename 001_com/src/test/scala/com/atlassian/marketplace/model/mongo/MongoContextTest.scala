package com.atlassian.marketplace.model.mongo

import com.atlassian.marketplace.{OptionIO, TestSite, pointK}
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.stats.{DownloadTallyStore, DownloadTallyWrapper, PeriodTally}
import com.atlassian.marketplace.model.mongo.eval.PluginExprEval
import com.atlassian.marketplace.model.mongo.eval.mapreduce.DownloadTallyJob
import java.util.Date
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import scalaz._, Scalaz._
import scalaz.effect.IO

/** The store layer opened as the program opens it, with the example config's mongo settings, against the stand-in. */
class MongoContextTest {
  @Test def storesReadsBackAndTalliesADownload(): Unit = {
    TestSite.withMongo { (_, _, c) => IO {
      import MongoContext._
      def run[A](k: Kleisli[IO, MongoContext, A]) = k.run(c).unsafePerformIO
      def find[A](k: Kleisli[OptionIO, MongoContext, A]) = k.run(c).run.unsafePerformIO
      val now = new Date
      val user = run(UserStore[MongoContext].create(User(_, "ann", "ann@example.com", "Ann", "Lee", "Ann Lee")))
      val vendor = run(VendorStore[MongoContext].create(Vendor(_, createdBy = user._id, name = "Example", email = "v@example.com", users = List(user._id))))
      val app = run(ApplicationStore[MongoContext].create(id => Application(Application.Id(id), 1, "jira", "JIRA", "Issues",
        List(ApplicationVersion(Application.BuildNumber(600), "6.0", Modification(now, user._id), ApplicationVersionPublished)), ApplicationPublished)))
      val version = PluginVersion(100L, "1.0", Release(now, user._id), PluginVersionPublished, VendorSupported, PluginsTwo,
        ReleaseLinks(), true, license = ASL, stable = true, compatibilities = List(Compatibility(app._id, Application.BuildNumber(500), Application.BuildNumber(700))))
      val plugin = run(PluginStore[MongoContext].create(id => pointK(Plugin(id, name = "Hello", pluginKey = "org.example.hello",
        vendorId = vendor._id, versions = List(version), approval = PluginApproved, marketplaceVersions = MarketplaceVersions(submitted =
        List(version.copy(acceptedAgreements = List(AgreementAcceptance(by = user._id, uri = AgreementAcceptance.currentUri)))))))))
      val download = run(DownloadStore[MongoContext].recordDownload(plugin, version, "10.0.0.1", clientContext = None, spamHausResult = None))

      assertEquals((Some(user), Some(vendor), Some(app), Some(plugin)), (find(UserStore[MongoContext].find(user._id)),
        find(VendorStore[MongoContext].find(vendor._id)), find(ApplicationStore[MongoContext].findByKey("jira")),
        find(PluginStore[MongoContext].findByKey("org.example.hello"))))
      val approved = Plugin.updateLatestPublishedVersion(plugin.copy(versions = plugin.marketplaceVersions.submitted, marketplaceVersions = MarketplaceVersions()))
      run(PluginStore[MongoContext].update(plugin, approved) >> DownloadTallyStore[MongoContext].updatePlugin(approved))
      assertEquals(Some(approved.versions), find(PluginStore[MongoContext].findByKey("org.example.hello")).map(_.versions))
      assertEquals(Some(download), run(DownloadStore[MongoContext].findRecentDownloadEvent(plugin, version, "10.0.0.1", None, org.joda.time.Period.days(1))))

      DownloadTallyJob(c.daos.downloads, createDao[DownloadTallyWrapper, Plugin.Id](PluginExprEval.Tallies)(c.db).unsafePerformIO).unsafePerformIO
      val from = new DateTime(now).withDayOfMonth(1).withTimeAtStartOfDay
      val tally = run(DownloadTallyStore[MongoContext].findDownloadTally(plugin, from, from.plusMonths(1), None))
      assertEquals((1, 1, List(1), Set("100")), (tally.totalCount, tally.recentCount, tally.monthCounts.map(_.totalCount), tally.versions.keySet))
      assertEquals(1, run(DownloadTallyStore[MongoContext].numberOfDownloads(plugin)))
    }}
  }
}
