/*
 * Mounts the public servlets at WebApp's paths on an embedded Jetty over a Mongo test database
 * holding one vendor and two plugins. The tests check files, feeds, downloads, the sitemap and
 * robots.txt through plain HTTP connections. withServer fills only the mongo, hamlet, SpamHaus and
 * config slots of the ApplicationContext and seeds data through Kleisli stores run on it. It also
 * runs the reviews map-reduce before any servlet is mounted. Each test gets the context and a
 * function that opens a connection for a path, and Jetty is stopped in finally whether the test
 * returns or throws.
 */
package com.atlassian.marketplace.http

import com.atlassian.marketplace._
import com.atlassian.marketplace.context.ApplicationContext
import com.atlassian.marketplace.files.{FileServlet, FileStore}
import com.atlassian.marketplace.http.feeds.FeedsServlet
import com.atlassian.marketplace.http.site.{DownloadServlet, RobotsServlet, SitemapServlet}
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.mongo.eval.PluginExprEval
import com.atlassian.marketplace.model.mongo.eval.mapreduce.{DownloadTallyJob, ReviewsJob}
import com.atlassian.marketplace.model.spamhaus.SpamHausContext
import com.atlassian.marketplace.model.stats.{DownloadTallyStore, DownloadTallyWrapper}
import com.novus.salat.dao.SalatDAO
import com.novus.salat.global._
import java.net.{HttpURLConnection, InetSocketAddress, URI}
import java.util.Date
import org.eclipse.jetty.server.{Server, ServerConnector}
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}
import org.junit.Assert._
import org.junit.Test
import scala.xml.XML
import scalaz.Kleisli
import scalaz.effect.IO

/** /files, /feed, /download, /sitemap.xml and /robots.txt at WebApp's paths with the ApplicationContext instances, over plugins in Mongo. */
class PublicServletsTest {
  /**
   * The Kleisli shape MPlugin.createPlugin is instantiated at.
   */
  type K[+A] = Kleisli[IO, ApplicationContext, A]

  /** Frob (free, reviewed, with a binary) and Gizmo (paid through the marketplace). */
  def withServer(f: (ApplicationContext, String => HttpURLConnection) => Unit): Unit = {
    TestSite.withMongo { (config, hamlet, mongo) => IO {
      val c = ApplicationContext(null, null, mongo, hamlet, null, null, null, null, SpamHausContext.init(config.spamhaus),
        null, null, config)
      // Both plugins get this version, id 7, with a binary link; the download test reads only the
      // redirect's Location and never fetches the binary.
      def version(t: MarketplaceType) = PluginVersion(7L, "1.0", Release(new Date, User.Id(1)), PluginVersionPublished,
        VendorSupported, PluginsTwo, ReleaseLinks(binary = Some(new URI("http://127.0.0.1:9/frob-1.0.jar"))), true,
        license = ASL, stable = true, marketplaceType = t)
      def plugin(vendor: Vendor, name: String, t: MarketplaceType, reviews: List[Review]) = MPlugin.createPlugin[K](id =>
        Plugin(id, name = name, pluginKey = name.toLowerCase, vendorId = vendor._id, versions = List(version(t)),
          latestPublished = Some(version(t)), approval = PluginApproved, reviews = reviews))
      (for {
        vendor <- VendorStore[ApplicationContext].create(id => Vendor(Vendor.Id(id), createdBy = User.Id(1), name = "Frobs",
          email = "v@example.com", users = Nil))
        _ <- plugin(vendor, "Frob", Free, List(Review(Review.Id("r1"), 7L, User.Id(1), FourStars, new Date, Some("Frobs well"))))
        _ <- plugin(vendor, "Gizmo", Marketplace, Nil)
      } yield ()).run(c).unsafePerformIO()
      // Runs the reviews map-reduce once over the seeded plugins into the Reviews collection, so
      // the review exists before the feed servlets serve.
      ReviewsJob(mongo.daos.plugins.plugins, new SalatDAO[ReviewWrapper, Review.Id](mongo.db(PluginExprEval.Reviews)) {})
        .unsafePerformIO()
      val servlets = new ServletContextHandler(ServletContextHandler.SESSIONS)
      servlets.addServlet(new ServletHolder(FileServlet(c)), "/files/*")
      servlets.addServlet(new ServletHolder(FeedsServlet(c)), "/feed/*")
      servlets.addServlet(new ServletHolder(DownloadServlet(c)), "/download/*")
      servlets.addServlet(new ServletHolder(SitemapServlet(c)), "/sitemap.xml")
      servlets.addServlet(new ServletHolder(RobotsServlet(c)), "/robots.txt")
      // Port 0 lets Jetty pick a free port; open reads it back from the first connector.
      val jetty = new Server(new InetSocketAddress("127.0.0.1", 0))
      jetty.setHandler(servlets)
      jetty.start()
      // Redirects are not followed, so a 302 and its Location header can be asserted.
      def open(path: String) = returning(new java.net.URL("http://127.0.0.1:" +
        jetty.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort + path).openConnection.asInstanceOf[HttpURLConnection])(
        _.setInstanceFollowRedirects(false))
      try f(c, open) finally jetty.stop()
    }}
  }

  /**
   * Reads the whole response as UTF-8; HttpURLConnection.getInputStream throws for statuses of 400
   * and above, so this is used only on responses expected to succeed.
   */
  def body(c: HttpURLConnection) = scala.io.Source.fromInputStream(c.getInputStream, "UTF-8").mkString

  @Test def aStoredFileIsServedThenNotModified(): Unit = withServer { (c, open) =>
    FileStore[ApplicationContext].store("notes/hello.txt", "text/plain", new java.io.ByteArrayInputStream("hi".getBytes))
      .run(c).unsafePerformIO()
    val first = open("/files/notes/hello.txt")
    // The content type is compared only up to any ';' parameters such as charset.
    assertEquals((200, "hi", "text/plain"), (first.getResponseCode, body(first), first.getContentType.takeWhile(_ != ';')))
    assertNotNull(first.getHeaderField("ETag"))
    def since(d: String) = returning(open("/files/notes/hello.txt"))(_.setRequestProperty("If-Modified-Since", d)).getResponseCode
    // Sending back the server's own Last-Modified gives 304; a date one second after the epoch is
    // older than the stored file, so the full 200 comes back.
    assertEquals(304, since(first.getHeaderField("Last-Modified")))
    assertEquals(200, since("Thu, 01 Jan 1970 00:00:01 GMT"))
    assertEquals(404, open("/files/notes/missing.txt").getResponseCode)
  }

  @Test def feedsListTheStoredPluginsAndReviews(): Unit = withServer { (c, open) =>
    def titles(path: String) = {
      val x = XML.load(open("/feed/" + path).getInputStream)
      ((x \\ "entry") ++ (x \\ "item")).map(e => (e \ "title").text).toList.sorted
    }
    for (p <- List("plugin", "internal/plugins/recent", "internal/plugins/popular"))
      assertEquals(p, List("Frob", "Gizmo"), titles(p))
    // Only Gizmo, the Marketplace-type plugin, is among top grossing; the free Frob is not.
    assertEquals(List("Gizmo"), titles("internal/plugins/topGrossing"))
    // The review title joins the plugin name and the star count, FourStars showing as 4 stars.
    assertEquals(List("Frob: 4 stars"), titles("review"))
  }

  @Test def aDownloadRedirectsToTheBinaryAndIsTallied(): Unit = withServer { (c, open) =>
    val d = open("/download/plugins/frob")
    assertEquals((302, "http://127.0.0.1:9/frob-1.0.jar"), (d.getResponseCode, d.getHeaderField("Location")))
    // The body is readable, so the not-found page comes with a status below 400.
    assertEquals("<h1>Not found.</h1>", body(open("/download/plugins/nosuch")))
    val frob = PluginStore[ApplicationContext].findByKey("frob").run(c).run.unsafePerformIO().get
    // Reruns the download tally map-reduce before each read, because a count only appears once the
    // job has seen the download.
    def tally = {
      DownloadTallyJob(c.mongo.daos.downloads, new SalatDAO[DownloadTallyWrapper, Plugin.Id](c.mongo.db(PluginExprEval.Tallies)) {})
        .unsafePerformIO()
      DownloadTallyStore[ApplicationContext].numberOfDownloads(frob).run(c).unsafePerformIO()
    }
    // Polls every 200 ms, up to 50 times (about 10 seconds), and takes the first nonzero count,
    // which must be exactly 1.
    assertEquals(Some(1), Stream.continually { Thread.sleep(200); tally }.take(50).find(_ > 0))
  }

  @Test def theSitemapListsThePluginPagesAndRobotsNamesIt(): Unit = withServer { (c, open) =>
    val locs = (XML.load(open("/sitemap.xml").getInputStream) \\ "loc").map(_.text)
    // Sitemap URLs come from the configured site base, not Jetty's port, so they carry 8080 while
    // the server listens elsewhere; locs.toString is the failure message.
    assertTrue(locs.toString, List("", "plugins/frob", "plugins/gizmo/support").map("http://127.0.0.1:8080/" + _).forall(locs.contains))
    assertTrue(body(open("/robots.txt")).startsWith("Sitemap: http://127.0.0.1:8080/sitemap.xml\n"))
  }
}
