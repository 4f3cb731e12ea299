/*
 * Stores two applications, a vendor and four plugins in Mongo, then opens Solr over that data. It
 * pages a text search for jira at build 150, one result per page, and checks the total count, the
 * keys found across both pages and a search that matches nothing.
 */
package com.atlassian.marketplace.search.solr

import com.atlassian.marketplace._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.mongo.MongoContext
import com.atlassian.marketplace.model.mongo.MongoContext._
import com.atlassian.marketplace.search.{ Search, SearchParams }
import java.util.Date
import org.junit.Assert._
import org.junit.Test
import scalaz.Kleisli
import scalaz.effect.IO

/** Plugins stored in Mongo are indexed by the embedded Solr when it opens and found by a word of their summary, counted once whatever their versions. */
class SolrSearchTest {
  @Test def findsPluginsByAWordOfTheirSummaryForAnApplicationPaged(): Unit = {
    def app(key: String) = ApplicationStore[MongoContext].create(id =>
      Application(Application.Id(id), 1, key, key, "", Nil, ApplicationPublished))
    def plugin(key: String, summary: String, vendor: Vendor, app: Application) = PluginStore[MongoContext].create { id =>
      val v = PluginVersion(1L, "1.0", Release(new Date, User.Id(1)), PluginVersionPublished, VendorSupported, PluginsTwo,
        ReleaseLinks(), true, license = ASL, stable = true,
        compatibilities = List(Compatibility(app._id, Application.BuildNumber(100), Application.BuildNumber(200))))
      // Each plugin has two versions, 1.0 and 1.1, both for builds 100–200, so counting versions
      // would give 4 where the test expects 2.
      Kleisli(_ => IO(Plugin(id, name = key, pluginKey = key, vendorId = vendor._id, versions = List(v, v.copy(buildNumber = 2L, version = "1.1")),
        latestPublished = Some(v), summary = Some(summary), approval = PluginApproved)))
    }
    def find(solr: Solr[MongoContext], text: String, offset: Int) =
      // With max 1, each page holds one plugin, so offsets 0 and 1 together cover both matches.
      // Build 150 lies inside every plugin's 100–200 range.
      Search[Solr[MongoContext]].findPlugins(SearchParams(text = Some(text), application = Some("jira"), applicationBuildNumber = Some(150), offset = offset, max = 1))
        .run(solr).map(r => (r.pvs.xs.toList.map(_._1.pluginKey), r.pvs.count))
    TestSite.withMongo { (config, _, mongo) => (for {
      jira <- app("jira"); conf <- app("confluence")
      vendor <- VendorStore[MongoContext].create(id => Vendor(Vendor.Id(id), createdBy = User.Id(1), name = "V", email = "v@example.com", users = Nil))
      _ <- plugin("a", "Frobnicates issues", vendor, jira)
      // b has the word but is for confluence, so it must not match. d is for jira but lacks the
      // word.
      _ <- plugin("b", "Frobnicates pages", vendor, conf)
      _ <- plugin("c", "Frobnicates boards", vendor, jira)
      _ <- plugin("d", "Draws charts", vendor, jira)
    } yield ()).run(mongo) flatMap { _ =>
      Solr.withSolr(config.solr, mongo) { solr => for {
        // Without this commit the searches could run before the index is visible.
        _ <- IO(solr.server.commit()) // the reindex's commit returns before its searcher opens: wait for it
        first <- find(solr, "frobnicates", 0); second <- find(solr, "frobnicates", 1); miss <- find(solr, "nonesuch", 0)
      } yield {
        // The count is the total number of matches, 2, even though each page holds only one.
        assertEquals(2, first._2)
        // Sorted, because the order of results across pages is not asserted.
        assertEquals(List("a", "c"), (first._1 ++ second._1).sorted)
        assertEquals((Nil, 0), miss)
      }}(DownloadTallyStoreMongoContext, VendorStoreMongo, PluginStoreMongoContext, ApplicationStoreMongoContext)
    }}
  }
}
