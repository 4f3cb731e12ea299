/*
 * Stores a user, vendor, application and plugin in Mongo, reads the plugin back by key and
 * represents it through RepresentationFactory. It then checks links, vendor, version,
 * compatibilities, screenshots and reviews. The setup is one Kleisli program run on an
 * ApplicationContext holding only mongo, hamlet and config inside TestSite.withMongo, and its
 * result is the representation checked afterwards.
 */
package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace._
import com.atlassian.marketplace.context.ApplicationContext
import com.atlassian.marketplace.model._
import java.net.URI
import java.util.Date
import org.junit.Assert._
import org.junit.Test
import scalaz.Kleisli
import scalaz.effect.IO

/** A plugin stored in Mongo, read back through the application's stores and represented as the site shows it. */
class RepresentationFactoryTest {
  /**
   * The Kleisli shape MUser, MApplication and MPlugin are instantiated at.
   */
  type K[+A] = Kleisli[IO, ApplicationContext, A]

  @Test def pluginWithVersionVendorReviewAndScreenshots(): Unit = {
    // An 800 by 600 png stored under plugins/frob.
    def shot(n: String) = Image(s"plugins/frob/$n.png", 800, 600, "png")
    val rep = TestSite.withMongo { (config, hamlet, mongo) => (for {
      ann <- MUser.createUser[K](User(_, "ann@example.com", "ann@example.com", "Ann", "Lee", "Ann Lee"))
      vendor <- VendorStore[ApplicationContext].create(id => Vendor(Vendor.Id(id), createdBy = ann._id, name = "Frobs Inc",
        email = "frobs@example.com", users = List(ann._id)))
      tracker <- MApplication.createApplication[K](Application(_, 1, "tracker", "Tracker", "", List(ApplicationVersion(
        Application.BuildNumber(100), "5.0", Modification(new Date, ann._id), ApplicationVersionPublished)), ApplicationPublished))
      v = PluginVersion(7L, "1.2", Release(new Date, ann._id), PluginVersionPublished, VendorSupported, PluginsTwo,
        ReleaseLinks(binary = Some(new URI("http://127.0.0.1:8080/files/frob-1.2.jar"))), true, license = ASL, stable = true,
        compatibilities = List(Compatibility(tracker._id, Application.BuildNumber(100), Application.BuildNumber(100))),
        screenshots = List(Screenshot("Board", shot("board"), Some(shot("board-crsl")))))
      _ <- MPlugin.createPlugin[K](id => Plugin(id, name = "Frob", pluginKey = "frob", vendorId = vendor._id,
        versions = List(v), latestPublished = Some(v), approval = PluginApproved,
        reviews = List(Review(Review.Id("r1"), 7L, ann._id, FourStars, new Date, Some("Frobs well")))))
      p <- MPlugin.findPluginByKey[K]("frob")
      // p.get fails the test if frob was not found; the representation is of the plugin with its
      // latest version.
      rep <- RepresentationFactory.pluginAndVersionToRepresentor((p.get, p.get.latest)).representationM[K](None)
    } yield rep).run(ApplicationContext(null, null, mongo, hamlet, null, null, null, null, null, null, null, config)) }

    def hrefs(ls: List[Link]) = ls.map(l => l.rel -> l.href.toString)
    // Plugin links are site-relative paths, and the binary link goes to the download servlet by
    // version id 7, not to the stored binary URI.
    assertEquals(List("self" -> "/rest/1.0/plugins/frob", "alternate" -> "/plugins/frob",
      "binary" -> "/download/plugins/frob/version/7"), hrefs(rep.links))
    assertEquals(("Frob", "frob", Some("Frobs Inc"), "1.2", 1), (rep.name, rep.pluginKey, rep.vendor.map(_.name), rep.version.version, rep.versions.count))
    assertEquals(List("Tracker"), rep.compatibleApplications.map(_.name).toList)
    assertEquals(List(("Tracker", "5.0")), rep.version.compatibilities.map(c => (c.applicationName, c.min.version)).toList)
    val s = rep.media.screenshots.head
    // Image links are absolute, built from the configured base and the image's stored path under
    // files.
    assertEquals(("Board", List("binary" -> "http://127.0.0.1:8080/files/plugins/frob/board.png")), (s.name, hrefs(s.image.links)))
    assertEquals(Some(List("binary" -> "http://127.0.0.1:8080/files/plugins/frob/board-crsl.png")), s.carouselImage.map(i => hrefs(i.links)))
    // One FourStars review gives count 1 and average 4.0.
    assertEquals((1, 4.0f), (rep.reviewSummary.count, rep.reviewSummary.averageStars))
    val r = rep.reviews.reviews.head
    // The author's name is shown, but the email is left out of the representation.
    assertEquals((Some("Ann Lee"), None, 4, Some("Frobs well")), (r.author.map(_.name), r.author.flatMap(_.email), r.stars, r.review))
    assertEquals(List("self" -> "/rest/1.0/plugins/frob/reviews/r1"), hrefs(r.links))
    assertEquals(List("self" -> "/rest/1.0/plugins/frob/reviews"), hrefs(rep.reviews.links))
  }
}
