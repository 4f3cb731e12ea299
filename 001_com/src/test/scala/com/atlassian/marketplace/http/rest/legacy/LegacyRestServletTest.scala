/*
 * Runs the legacy REST servlets on an embedded Jetty over Mongo, seeded with one application, one
 * vendor and three plugins. The data is indexed by an embedded Solr in a temporary directory.
 * withServer seeds through MongoContext stores, runs the plugin-applications map-reduce and then
 * opens Solr. Inside Solr it builds an ApplicationContext and passes each servlet its type-class
 * instances by hand, in constructor order. Each request carries the same client-info header, and
 * the tests check the JSON or XML answers as well as the update, compatibility and search records
 * left in Mongo.
 */
package com.atlassian.marketplace.http.rest.legacy

import com.atlassian.marketplace._
import com.atlassian.marketplace.context.ApplicationContext
import com.atlassian.marketplace.context.ApplicationContext._
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.mongo.MongoContext
import com.atlassian.marketplace.model.mongo.MongoContext._
import com.atlassian.marketplace.model.mongo.eval.DataCollectionExprEval
import com.atlassian.marketplace.model.mongo.eval.mapreduce.{PluginApplicationsJob, PluginsPerInstallJob}
import com.atlassian.marketplace.model.stats.{ClientContext, UpdateEvent}
import com.atlassian.marketplace.search.solr.Solr
import com.novus.salat.dao.SalatDAO
import com.novus.salat.global._
import java.net.{InetSocketAddress, URL}
import java.nio.file.Files
import java.util.Date
import net.liftweb.json._
import org.eclipse.jetty.server.{Server, ServerConnector}
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}
import org.junit.Assert._
import org.junit.Test
import scalaz.effect.IO
import scalaz.syntax.bind._

/** The legacy servlets joined as WebApp joins them, over plugins stored in Mongo and indexed by the embedded Solr. */
class LegacyRestServletTest {
  /** JIRA builds 100 and 200; frob 1.0 (100), 2.0 (100-200), 3.0 (200); gizmo 1.0 (100); doohickey 1.0 (200). */
  def withServer(f: (String => String, ApplicationContext) => Unit): Unit = {
    def build(bn: Long) = Application.BuildNumber(bn)
    // Each (min, max) pair becomes a version numbered from 1 in order, and the last is latest
    // published: frob's three pairs give 1.0, 2.0 and 3.0 with ids 1 to 3.
    def plugin(key: String, vendor: Vendor, app: Application, compat: (Long, Long)*) = PluginStore[MongoContext].create { id =>
      val vs = compat.toList.zipWithIndex.map { case ((min, max), i) => PluginVersion(i + 1L, (i + 1) + ".0",
        Release(new Date, User.Id(1)), PluginVersionPublished, VendorSupported, PluginsTwo, ReleaseLinks(), true, license = ASL,
        stable = true, compatibilities = List(Compatibility(app._id, build(min), build(max)))) }
      // pointK lifts the built plugin into the Kleisli the store's create expects back.
      pointK(Plugin(id, name = key, pluginKey = key, vendorId = vendor._id, versions = vs, latestPublished = vs.lastOption,
        summary = Some("Handy widget"), approval = PluginApproved))
    }
    def appVersion(bn: Long, v: String) = ApplicationVersion(build(bn), v, Modification(new Date, User.Id(1)), ApplicationVersionPublished)
    // Seeding, the map-reduce and Solr are chained with >>, so Solr opens only over data already
    // seeded and reduced.
    TestSite.withMongo { (config, hamlet, mongo) => (for {
      jira <- ApplicationStore[MongoContext].create(id => Application(Application.Id(id), 1, "jira", "JIRA", "",
        List(appVersion(100, "5.0"), appVersion(200, "6.0")), ApplicationPublished))
      vendor <- VendorStore[MongoContext].create(id => Vendor(Vendor.Id(id), createdBy = User.Id(1), name = "Frobs",
        email = "v@example.com", users = Nil))
      _ <- plugin("frob", vendor, jira, (100, 100), (100, 200), (200, 200))
      _ <- plugin("gizmo", vendor, jira, (100, 100))
      _ <- plugin("doohickey", vendor, jira, (200, 200))
    } yield ()).run(mongo) >> PluginApplicationsJob(mongo.daos.plugins.plugins) >>
      Solr.withSolr(EmbeddedSolrConfig(Files.createTempDirectory("solr").toString), mongo) { solr => IO {
        val c = ApplicationContext(solr, null, mongo, hamlet, null, null, null, null, null, null, null, config)
        val servlets = new ServletContextHandler(ServletContextHandler.SESSIONS)
        // Instances are listed explicitly and must follow the order of the servlet's implicit
        // parameter list.
        servlets.addServlet(new ServletHolder(LegacyRestServlet(c)(ConnectionManagerApplication, ApplicationSearch,
          PluginStoreApp, DownloadTallyStoreApp, ApplicationStoreApp, ApplicationPluginsStoreApp, VendorStoreApp,
          ConfigManagerApplication, UserStoreApp, ApplicationAuthentication, HamletApp, HamletCacheApp, DataCollectionStoreApp,
          SearchHistoryStoreApp)), "/server/1.0/*")
        servlets.addServlet(new ServletHolder(AncientAprRestServlet(c)(ConfigManagerApplication,
          ConnectionManagerApplication, PluginStoreApp, ApplicationStoreApp, ApplicationPluginsStoreApp, VendorStoreApp,
          UserStoreApp, CategoryStoreApp)), "/server/legacy/*")
        val server = new Server(new InetSocketAddress("127.0.0.1", 0))
        server.setHandler(servlets)
        server.start()
        def get(path: String) = {
          val con = new URL("http://127.0.0.1:" + server.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort + path)
            .openConnection
          // Every request describes the same client, a 5.0 upm install, in the client-info header.
          con.setRequestProperty(ClientContext.clientInfoHttpHeader, "client=upm, product=JIRA, version=5.0, sid=S1, eval=false, users=9")
          // getInputStream throws on an error status, so a failing request fails the test.
          scala.io.Source.fromInputStream(con.getInputStream, "UTF-8").mkString
        }
        try f(get, c) finally server.stop()
      }}(DownloadTallyStoreMongoContext, VendorStoreMongo, PluginStoreMongoContext, ApplicationStoreMongoContext)
    }
  }

  /**
   * For each entry under plugins, the named fields as strings, e.g. List(List("frob", "2.0")).
   */
  def fields(json: String, names: String*) = (parse(json) \ "plugins").children.map(p => names.map(n => (p \ n).values.toString))

  @Test def updateCheckGivesNewerCompatibleVersionsAndIsCountedAsAnInstall(): Unit = withServer { (get, c) =>
    // On build 100 frob 2.0 (100-200) is the newest compatible version past 1.0, since 3.0 needs
    // 200; gizmo has nothing newer.
    assertEquals(List(List("frob", "2.0")), fields(get("/server/1.0/pluginversion/find/updates/jira/100?frob=1.0&gizmo=1.0"),
      "pluginKey", "version"))
    // The update check left an update event, which this map-reduce counts as one install.
    PluginsPerInstallJob(new SalatDAO[UpdateEvent, Object](c.mongo.db("updateEvents")) {},
      c.mongo.db(DataCollectionExprEval.Installs)).unsafePerformIO()
    assertEquals(1, DataCollectionStore[ApplicationContext].installCount.run(c).unsafePerformIO())
  }

  @Test def compatibilityCheckForAnApplicationUpgrade(): Unit = withServer { (get, c) =>
    // Upgrading 100 to 200: doohickey 1.0 already fits 200, frob 1.0 does not but later versions
    // do, gizmo has no version for 200, and nosuch is not stored; results are sorted by key.
    assertEquals(List(List("doohickey", "COMPATIBLE"), List("frob", "UPGRADABLE"), List("gizmo", "NOT_COMPATIBLE"),
      List("nosuch", "UNKNOWN")), fields(get("/server/1.0/pluginversion/find/compatibility/jira/100/200?frob=1.0&gizmo=1.0" +
      "&doohickey=1.0&nosuch=1.0"), "pluginKey", "compatibility").sortBy(_.head))
    // The compatibility check is logged once.
    assertEquals(1, c.mongo.db("compatibilityCheckEvents").count())
  }

  @Test def searchPagesThroughPluginsAndIsRecorded(): Unit = withServer { (get, c) =>
    // Two pages of at most 2, from offsets 0 and 2; all three plugins match widget (every summary
    // reads Handy widget), so each total is 3 and the pages hold 2 and 1.
    val pages = List(0, 2).map(o => get("/server/1.0/pluginversion/find/search?q=widget&appKey=jira&max=2&offset=" + o))
    assertEquals(List(JInt(3), JInt(3)), pages.map(parse(_) \ "total"))
    assertEquals(List(2, 1), pages.map(fields(_, "pluginKey").size))
    assertEquals(List("doohickey", "frob", "gizmo"), pages.flatMap(fields(_, "pluginKey").flatten).sorted)
    // Both page requests are recorded as one popular term, widget, with count 2.
    assertEquals(List(SearchStat("widget", 2)), SearchHistoryStore[ApplicationContext].findPopular().run(c).unsafePerformIO().xs.toList)
  }

  @Test def aprListsThePluginsCompatibleWithABuildAsXml(): Unit = withServer { (get, _) =>
    def keys(build: String) =
      (xml.XML.loadString(get("/server/legacy/jira/xml/" + build)) \\ "plugin").map(p => (p \ "@key").text).sorted.toList
    // Build 100 lists frob and gizmo but not doohickey, which only fits 200; -1 lists all three.
    assertEquals(List("frob", "gizmo"), keys("100"))
    assertEquals(List("doohickey", "frob", "gizmo"), keys("-1"))
  }
}
