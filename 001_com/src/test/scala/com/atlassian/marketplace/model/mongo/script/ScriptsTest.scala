/*
 * Runs each maintenance script's main against local Mongo and Hams servers and a temporary Solr
 * directory, using a config rewritten from the shared example. The companion object starts these
 * servers once per JVM. Each test instance writes its own config, pointing at a new database, then
 * seeds it through the stores. Tests run one script, capture what it prints, and check that output
 * or read the database back through inDb.
 */
package com.atlassian.marketplace.model.mongo.script

import com.atlassian.marketplace.pointK
import com.atlassian.marketplace.external.hamlet.{HamsVendor, HamsVendorAddress, HamsVendorContact, HamsVendorPaymentProperties}
import com.atlassian.marketplace.files.FileStore
import com.atlassian.marketplace.model._
import com.atlassian.marketplace.model.Application.BuildNumber
import com.atlassian.marketplace.model.mongo.MongoContext
import com.atlassian.marketplace.model.stats._
import com.mongodb.casbah.Imports._
import com.novus.salat._
import com.novus.salat.global._
import de.bwaldvogel.mongo.MongoServer
import java.awt.image.BufferedImage
import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.file.{Files, Paths}
import java.util.Date
import javax.imageio.ImageIO
import net.liftweb.json.JObject
import org.junit.Assert._
import org.junit.Test
import scalaz.Kleisli
import scalaz.effect.IO
import stubs.mongo.MapReduceBackend

object ScriptsTest {
  /**
   * Binds once for all tests, and only the port is kept, for the config rewrite.
   */
  val mongo = new MongoServer(new MapReduceBackend).bind().getPort
  val hams = new stubs.hams.Hams(JObject(Nil))
  /**
   * Port 0 lets the server take a free port, and the port it got is read back for the config.
   */
  val hamsPort = hams.start(0).getAddress.getPort
  val solr = Files.createTempDirectory("solr")
}

/** Each script's main as its command runs it (--config=FILE, the example config on the stand-ins), on a fresh database. */
class ScriptsTest {
  import ScriptsTest._
  type C = MongoContext
  /**
   * JUnit creates a new instance for each test method, so each test gets a database named from
   * nanoTime and sees only its own seed data. The replaces redirect the Mongo port, the database
   * name, the :8091 address and the Solr directory, and turn the greenzone: key into a comment.
   */
  val config = "--config=" + Files.write(Files.createTempFile("config", ".yml"), new String(Files.readAllBytes(
    Paths.get("../config/marketplace.yml")), "UTF-8").replace("port: 27017", "port: " + mongo).replace("db: pac", "db: t" +
    System.nanoTime).replace(":8091", ":" + hamsPort).replace("greenzone:", "#").replace("target/solr", solr.toString).getBytes)

  /** f in the scripts' own contexts. */
  def inDb[A](f: MongoContext => A): A = { var a: Option[A] = None; runScript((_, m) => IO { a = Some(f(m)) }, "")(Array(config)).unsafePerformIO; a.get }
  /**
   * The config always comes first in the arguments. Only Scala's Console.out is captured, not
   * System.out.
   */
  def run(main: Array[String] => Unit, args: String*): String = {
    val out = new ByteArrayOutputStream; Console.withOut(out)(main((config +: args).toArray)); out.toString
  }
  /**
   * Reads the stored plugin back by key; .get throws if it is not there. The seeding block below
   * has its own plugin, which hides this one.
   */
  def plugin(key: String) = inDb(m => PluginStore[C].findByKey(key).run(m).run.unsafePerformIO.get)

  val now = new Date
  /**
   * These are the pipe-separated fields the exports are expected to print after the event type,
   * taken from the seeded client context, app and plugin. Build 600 appears as 6.0 because av
   * formats it as 600/100.0.
   */
  val line = "|upm|10.0.0.2|SRV1|SEN-1|jira|6.0|false|25|hello|1.0|true"
  val (vendor, app, hello) = inDb { m =>
    def k[A](x: Kleisli[IO, C, A]) = x.run(m).unsafePerformIO
    val user = k(UserStore[C].create(User(_, "ann", "ann@example.com", "Ann", "Lee", "Ann Lee")))
    val vendor = k(VendorStore[C].create(id => Vendor(Vendor.Id(id), createdBy = user._id, name = "Ex", email = "v@example.com", users = Nil)))
    // Sets draftHamsVendor directly on the vendor document. submitDraftHamsVendors expects it to
    // be sent to Hams and then removed.
    m.db("vendors").update(MongoDBObject("_id" -> vendor._id), $set("draftHamsVendor" -> grater[HamsVendor].asDBObject(HamsVendor(
      vendor._id, "Ex", HamsVendorAddress("1 Main St", None, None, None, None, "AU"), HamsVendorContact(None, None, None), HamsVendorPaymentProperties()))))
    // The version string is the build divided by 100.0, so build 750 gives "7.5".
    def av(b: Long, s: ApplicationVersionStatus) = ApplicationVersion(BuildNumber(b), (b / 100.0).toString, Modification(now, user._id), s)
    // Builds 600 and 700 are published and 750 is not. The compatibility fix test relies on this:
    // hello's 550–750 range is expected to become 600–700.
    val app = k(ApplicationStore[C].create(id => Application(Application.Id(id), 1, "jira", "JIRA", "Issues",
      List(av(600, ApplicationVersionPublished), av(700, ApplicationVersionPublished), av(750, ApplicationVersionUnpublished)), ApplicationPublished)))
    // A blank 1120×548 PNG is stored as b.png and used as both banner and screenshot.
    // resizeAllTheImages expects a b_crsl.png copy at carousel size.
    val png = new ByteArrayOutputStream; ImageIO.write(new BufferedImage(1120, 548, BufferedImage.TYPE_INT_RGB), "png", png)
    k(FileStore[C].store("b.png", "png", new ByteArrayInputStream(png.toByteArray)))
    val image = Image("b.png", 1120, 548, "png")
    def plugin(key: String, min: Long, max: Long, categories: List[String]) = {
      val v = PluginVersion(100L, "1.0", Release(now, user._id), PluginVersionPublished, VendorSupported, PluginsTwo, ReleaseLinks(), true,
        license = ASL, stable = true, screenshots = List(Screenshot("s", image, None)),
        compatibilities = List(Compatibility(app._id, BuildNumber(min), BuildNumber(max))))
      (k(PluginStore[C].create(id => pointK(Plugin(id, name = key, pluginKey = key, vendorId = vendor._id, versions = List(v),
        latestPublished = Some(v), categories = categories, banner = Some(PluginBanner(image, BannerApproved, None)),
        approval = PluginApproved)))), v)
    }
    // hello has four categories and fine has two. removeExtraCategories expects hello to be cut to
    // a, b, c and fine to stay as it is.
    val hello = plugin("hello", 550, 750, List("a", "b", "c", "d"))
    plugin("fine", 600, 700, List("a", "b"))
    val cc = Some(ClientContext("upm", None, app._id: Long, 600L, "SRV1", Some("SEN-1"), false, 25))
    k(DownloadStore[C].recordDownload(hello._1, hello._2, "10.0.0.2", from = Some("upm"), clientContext = cc, spamHausResult = None))
    val events = List(UpdateEvent(cc, now, "10.0.0.2", Some("jira"), Some(BuildNumber(600)), List(hello)),
      CompatibilityCheckEvent(cc, now, "10.0.0.2", Some("jira"), Some(BuildNumber(600)), BuildNumber(700),
        List(CompatibilityCheckPluginRef(hello, Compatible))),
      UpdateEvent(None, FixEvents.apacheDateFormat.parse("10/Oct/2013:13:55:36 -0500"), "10.0.0.3", None, None, Nil))
    events.foreach(e => k(DataCollectionStore[C].recordAuditEventForToday(e)))
    (vendor, app, hello._1)
  }

  @Test def exportDownloads(): Unit = {
    val out = run(ExportDownloads.main)
    assertTrue(out, out contains "|download" + line + "\n")
  }

  @Test def exportEventsAndAMissingConfig(): Unit = {
    val out = run(ExportEvents.main)
    assertTrue(out, out.contains(ExportEvents.df.format(now) + "|update" + line) && out.contains(ExportEvents.df.format(now) +
      "|compatibilitycheck" + line + "|upgradeToVersion=7.0|compatibility=COMPATIBLE\n"))
    // With no arguments at all, main fails with this message instead of printing.
    assertEquals("config is required", scala.util.Try(ExportEvents.main(Array())).failed.get.getMessage)
  }

  @Test def fixEventsBackFillsFromTheLog(): Unit = {
    val log = Files.createTempFile("access", ".log")
    Files.write(log, ("10.0.0.3 - - [12/Oct/2013:10:00:00 -0500] \"GET /server/1.0/pluginversion/find/updates/jira/600 HTTP/1.1\" " +
      "200 12 \"-\" \"UPM\"\n").getBytes)
    run(FixEvents.main, log.toString)
    val e = inDb(_.db("updateEvents").findOne(MongoDBObject("ipAddr" -> "10.0.0.3")).get)
    assertEquals(("jira", 600L), (e("appKey"), e("appBuildNumber")))
  }

  @Test def fixInvalidCompatibilityBuildNumbers(): Unit = {
    assertEquals("Fixing compatibilities of hello\nCompleted: adjust invalid compatibility build numbers to next lowest published version\n",
      run(FixInvalidCompatibilityBuildNumbers.main))
    val fixed = List(Compatibility(app._id, BuildNumber(600), BuildNumber(700)))
    // The same seeded version is both versions.head and latestPublished, so both copies have to be
    // fixed.
    assertEquals((fixed, fixed), (plugin("hello").versions.head.compatibilities, plugin("hello").latestPublished.get.compatibilities))
  }

  @Test def removeExtraCategories(): Unit = {
    assertTrue(run(RemoveExtraCategories.main).startsWith("Removed extra categories from hello\nCompleted"))
    assertEquals((List("a", "b", "c"), List("a", "b")), (plugin("hello").categories, plugin("fine").categories))
  }

  @Test def resizeAllTheImages(): Unit = {
    run(ResizeAllTheImages.main)
    val p = plugin("hello")
    val copy = Some(Image("b_crsl.png", PluginBanner.carouselWidth, PluginBanner.carouselHeight, "png"))
    assertEquals((copy, copy), (p.banner.get.carouselImage, p.versions.head.screenshots.head.carouselImage))
    // Reads the stored copy back and decodes it, to prove its real width, not just the recorded
    // one.
    assertEquals(Some(PluginBanner.carouselWidth), inDb(m => FileStore[C].serve("b_crsl.png", f => IO(ImageIO.read(f.inputStream).getWidth))
      .run(m).run.unsafePerformIO))
  }

  @Test def submitDraftHamsVendors(): Unit = {
    run(SubmitDraftHamsVendors.main)
    // Hams keeps vendors by the vendor id as a string.
    assertEquals("Ex", (hams.vendors(vendor._id.toString) \ "name").values)
    assertFalse(inDb(_.db("vendors").findOne(MongoDBObject("_id" -> vendor._id)).get.containsField("draftHamsVendor")))
  }
}
