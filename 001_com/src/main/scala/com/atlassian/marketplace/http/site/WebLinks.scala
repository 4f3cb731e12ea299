/*
 * Provides a fixed list of (label, URI) pairs for external links, built once when the object is
 * initialised.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.URI
import scalaz.Scalaz._

/**
 * The surviving pairs keep the order in which they are declared.
 */
object WebLinks {
  // Links whose URI fails to parse are dropped
  val findAll: Seq[(String, URI)] = List(
    "Atlassian" -> URI("http://www.atlassian.com"),
    "Atlassian Developers Site" -> URI("http://developer.atlassian.com"),
    "Contact Us" -> URI("http://www.atlassian.com/about/contact.jsp"),
    "Atlassian Blogs" -> URI("http://blogs.atlassian.com"),
    "Atlassian Experts" -> URI("http://www.atlassian.com/resources/experts"),
    "Support" -> URI("http://www.atlassian.com/support"),
    "FAQ" -> URI("https://developer.atlassian.com/display/MARKET/FAQ/"),
    "Add-on Branding" ->
      URI("https://developer.atlassian.com/display/MARKET/Plugin+Branding+Guidelines"),
    "Bug/Feature Request" -> URI("https://studio.atlassian.com/browse/AMKT/"),
    "Server Status" -> URI("http://stats.pingdom.com/xbee3zgtyogz")
  ) flatMap { pr =>
    // `.some <|*|>` pairs two Options into Some((label, uri)) only when both are Some. The label
    // is always Some, so a None from toOption leaves out only that entry, and flatMap flattens the
    // rest.
    pr._1.some <|*|> pr._2.toOption
  }
}
