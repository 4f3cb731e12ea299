/*
 * Parses plugin marketing XML built by doc, which takes the banner path and one extra product
 * element. The tests check that every part is read, and that bad input gives an empty result whose
 * validate throws.
 */
package com.atlassian.plugin.marketing

import bean._
import org.junit.Test
import org.junit.Assert._
import scala.collection.JavaConverters._

class DefaultPluginMarketingFactoryTest {
  def doc(banner: String, product: String) =
    s"""<atlassian-plugin-marketing><icon image="i.png"/><logo image="l.gif"/><banner image="$banner"/>
      <vendor-icon image="vi.png"/><vendor-logo image="vl.png"/>
      <screenshots><screenshot image="s.png" title="Main"/><screenshot image="t.jpg"/></screenshots>
      <videos><video url="http://v/1" title="Demo"/></videos>
      <compatibility>$product<product name="confluence" min="4.0" max="5.0"/></compatibility></atlassian-plugin-marketing>"""

  @Test def readsEveryPart(): Unit = {
    // The banner is given with spaces around it and is expected back as b.jpg, without them.
    val m = new DefaultPluginMarketingFactory().getPluginMarketingInfo(doc(" b.jpg ", """<product name="jira" min="5.0" max="6.1"/>"""))
    assertEquals(List("i.png", "l.gif", "b.jpg", "vi.png", "vl.png"),
      List(m.getIcon, m.getLogo, m.getBanner, m.getVendorIcon, m.getVendorLogo).map(_.getImagePath))
    // A screenshot with no title attribute is expected to give an empty title.
    assertEquals(List("s.png" -> "Main", "t.jpg" -> ""), m.getScreenshots.asScala.map(s => s.getImagePath -> s.getTitle))
    // The expected type is YOUTUBE even though the URL is not a YouTube one.
    assertEquals(List(("http://v/1", "Demo", VideoType.YOUTUBE)), m.getVideos.asScala.map(v => (v.getUrl, v.getTitle, v.getType)))
    // Products are expected in document order: the extra product first, then confluence.
    assertEquals(List((ProductEnum.JIRA, "5.0", "6.1"), (ProductEnum.CONFLUENCE, "4.0", "5.0")),
      m.getCompatibility.asScala.map(c => (c.getProduct, c.getMin, c.getMax)))
  }

  @Test def invalidInputGivesAnEmptyBeanThatFailsValidation(): Unit = {
    // A required attribute missing, an unknown product and a non-JPG banner.
    for ((banner, product) <- List("b.jpg" -> """<product name="jira" min="5.0"/>""",
        "b.jpg" -> """<product name="word" min="1" max="2"/>""", "b.png" -> "")) {
      val m = new DefaultPluginMarketingFactory().getPluginMarketingInfo(doc(banner, product))
      // A single bad part empties the whole result. There is no compatibility at all, even the
      // valid confluence entry, and the banner path is empty.
      assertTrue(m.getCompatibility.isEmpty && m.getBanner.getImagePath.isEmpty)
      // validate must throw IllegalArgumentException mentioning product compatibility. fail() is
      // outside the catch, so a validate that returns normally fails the test.
      try { m.validate(); fail() } catch { case e: IllegalArgumentException => assertTrue(e.getMessage.contains("product compatibility")) }
    }
  }
}
