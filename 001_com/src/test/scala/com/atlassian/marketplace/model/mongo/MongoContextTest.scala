/*
 * Exercises the Mongo-backed stores directly and then through the running site. The first test
 * creates a user, vendor, application and plugin, records a download and reads each back, moves
 * the submitted version into the published list, then runs the download tally job and checks the
 * tallies. The second opens the store layer a second time on the site's database and checks that
 * the startup categories are not duplicated. It then stores two plugins in categories, runs the
 * plugin-applications and featured-categories jobs, and checks the category lists on the pages,
 * over REST and in the create form.
 */
package com.atlassian.marketplace.model.mongo

import com.atlassian.marketplace.{MPlugin, OptionIO, TestSite, pointK}
import com.atlassian.marketplace.context.ApplicationContext
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.stats.{DownloadTallyStore, DownloadTallyWrapper, PeriodTally}
import com.atlassian.marketplace.model.mongo.eval.PluginExprEval
import com.atlassian.marketplace.model.mongo.eval.mapreduce.{DownloadTallyJob, FeaturedCategoriesJob, FeaturedCategoryWrapper, PluginApplicationsJob}
import java.util.Date
import org.joda.time.DateTime
import org.junit.Assert.{assertEquals, assertFalse}
import org.junit.Test
import scalaz._, Scalaz._
import scalaz.effect.IO

/** The store layer opened as the program opens it, with the example config's mongo settings, against the stand-in. */
class MongoContextTest {
  @Test def storesReadsBackAndTalliesADownload(): Unit = {
    TestSite.withMongo { (_, _, c) => IO {
      import MongoContext._
      // run executes a store action against c; find does the same for lookups that may find
      // nothing and returns an Option.
      def run[A](k: Kleisli[IO, MongoContext, A]) = k.run(c).unsafePerformIO
      def find[A](k: Kleisli[OptionIO, MongoContext, A]) = k.run(c).run.unsafePerformIO
      val now = new Date
      val user = run(UserStore[MongoContext].create(User(_, "ann", "ann@example.com", "Ann", "Lee", "Ann Lee")))
      val vendor = run(VendorStore[MongoContext].create(Vendor(_, createdBy = user._id, name = "Example", email = "v@example.com", users = List(user._id))))
      val app = run(ApplicationStore[MongoContext].create(id => Application(Application.Id(id), 1, "jira", "JIRA", "Issues",
        List(ApplicationVersion(Application.BuildNumber(600), "6.0", Modification(now, user._id), ApplicationVersionPublished)), ApplicationPublished)))
      val version = PluginVersion(100L, "1.0", Release(now, user._id), PluginVersionPublished, VendorSupported, PluginsTwo,
        ReleaseLinks(), true, license = ASL, stable = true, compatibilities = List(Compatibility(app._id, Application.BuildNumber(500), Application.BuildNumber(700))))
      // The published list holds build 100 and the submitted list the same version carrying an
      // acceptance of the current agreement.
      val plugin = run(PluginStore[MongoContext].create(id => pointK(Plugin(id, name = "Hello", pluginKey = "org.example.hello",
        vendorId = vendor._id, versions = List(version), approval = PluginApproved, marketplaceVersions = MarketplaceVersions(submitted =
        List(version.copy(acceptedAgreements = List(AgreementAcceptance(by = user._id, uri = AgreementAcceptance.currentUri)))))))))
      // Recorded with no client context or spam check result; the returned event is found again by
      // the recent-download lookup below.
      val download = run(DownloadStore[MongoContext].recordDownload(plugin, version, "10.0.0.1", clientContext = None, spamHausResult = None))

      assertEquals((Some(user), Some(vendor), Some(app), Some(plugin)), (find(UserStore[MongoContext].find(user._id)),
        find(VendorStore[MongoContext].find(vendor._id)), find(ApplicationStore[MongoContext].findByKey("jira")),
        find(PluginStore[MongoContext].findByKey("org.example.hello"))))
      // Moves the submitted versions into versions and clears the submitted list;
      // updateLatestPublishedVersion then recomputes the plugin from them.
      val approved = Plugin.updateLatestPublishedVersion(plugin.copy(versions = plugin.marketplaceVersions.submitted, marketplaceVersions = MarketplaceVersions()))
      // The tally store is updated with the approved plugin after the plugin update, in one
      // chained action.
      run(PluginStore[MongoContext].update(plugin, approved) >> DownloadTallyStore[MongoContext].updatePlugin(approved))
      assertEquals(Some(approved.versions), find(PluginStore[MongoContext].findByKey("org.example.hello")).map(_.versions))
      // Looks for a download of this version from the same address within the last day; the one
      // recorded above qualifies.
      assertEquals(Some(download), run(DownloadStore[MongoContext].findRecentDownloadEvent(plugin, version, "10.0.0.1", None, org.joda.time.Period.days(1))))

      // The job reads the downloads DAO and writes through a DAO built on the Tallies collection,
      // so tallies exist only after it runs.
      DownloadTallyJob(c.daos.downloads, createDao[DownloadTallyWrapper, Plugin.Id](PluginExprEval.Tallies)(c.db).unsafePerformIO).unsafePerformIO
      // from is midnight on the first of the current month, so the window up to a month later
      // holds the download made just now.
      val from = new DateTime(now).withDayOfMonth(1).withTimeAtStartOfDay
      val tally = run(DownloadTallyStore[MongoContext].findDownloadTally(plugin, from, from.plusMonths(1), None))
      // One download in all, one recent, one in the single month, all under version key "100", the
      // build number.
      assertEquals((1, 1, List(1), Set("100")), (tally.totalCount, tally.recentCount, tally.monthCounts.map(_.totalCount), tally.versions.keySet))
      assertEquals(1, run(DownloadTallyStore[MongoContext].numberOfDownloads(plugin)))
    }}
  }

  @Test def theStartCreatesTheCategoriesOnceAndThePagesListThem(): Unit = TestSite { site =>
    val (mongo, names) = (site.context.mongo, List("Administration", "Charts", "Email", "Project management", "Reports", "Workflow"))
    // The categories must still be the same six names, each once, after the second start.
    MongoContext.initDaosAndEvals(mongo.db, None).unsafePerformIO // opened again, as a second start opens it
    // Sorted by string form, so the collection's own order does not matter.
    assertEquals(names, mongo.db("categories").find().toList.map(_.get("name")).sortBy(_.toString))
    (for {
      jira <- ApplicationStore[ApplicationContext].create(id => Application(Application.Id(id), 1, "jira", "JIRA", "", List(ApplicationVersion(
        Application.BuildNumber(100), "5.0", Modification(new Date, User.Id(1)), ApplicationVersionPublished)), ApplicationPublished))
      vendor <- VendorStore[ApplicationContext].create(id => Vendor(Vendor.Id(id), createdBy = User.Id(2), name = "Frobs", email = "v@example.com", users = Nil))
      v = PluginVersion(7L, "1.0", Release(new Date, User.Id(2)), PluginVersionPublished, VendorSupported, PluginsTwo, ReleaseLinks(), true,
        license = ASL, stable = true, compatibilities = List(Compatibility(jira._id, Application.BuildNumber(100), Application.BuildNumber(100))))
      // Stores an approved plugin whose key is its name in lower case, in the given categories,
      // with the version compatible with jira build 100.
      plugin = (n: String, cs: List[String]) => MPlugin.createPlugin[Kleisli[IO, ApplicationContext, +?]](Plugin(_, name = n,
        pluginKey = n.toLowerCase, vendorId = vendor._id, versions = List(v), latestPublished = Some(v), approval = PluginApproved, categories = cs))
      // Frob is in Workflow and Reports and Gizmo only in Reports, which gives the counts Reports
      // (2) and Workflow (1) checked on the front page.
      _ <- plugin("Frob", List("Workflow", "Reports")) >> plugin("Gizmo", List("Reports"))
    } yield ()).run(site.context).unsafePerformIO
    // PluginApplicationsJob reads the plugins collection; FeaturedCategoriesJob reads categories
    // and writes featuredCategories, keyed by Double; both run before any page is read.
    PluginApplicationsJob(mongo.daos.plugins.plugins).unsafePerformIO
    FeaturedCategoriesJob(createDao[com.atlassian.marketplace.model.Category, com.atlassian.marketplace.model.Category.Id]("categories")(mongo.db).unsafePerformIO,
      createDao[FeaturedCategoryWrapper, Double]("featuredCategories")(mongo.db).unsafePerformIO).unsafePerformIO

    val c = new site.Client
    c.page("/rest/1.0/categories", names.map("\"" + _ + "\""): _*)
    c.page("/", "Reports (2)", "Workflow (1)")
    c.page("/categories", "Reports", "Workflow")
    assertFalse(c.page("/plugins?category=Workflow", "Frob") contains "Gizmo")
    val byApp = c.page("/rest/1.0/categories/app/jira", "\"name\":\"Workflow\"")
    // Reports must appear once in jira's category list even though both plugins are in it.
    assertEquals(byApp, 1, "\"name\":\"Reports\"".r.findAllIn(byApp).size)
    // The plugin create form offers every category name.
    site.login("hubert").page("/manage/plugins/create", names: _*)
  }
}
