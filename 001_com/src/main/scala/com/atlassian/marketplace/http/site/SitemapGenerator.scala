package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.OptionIO
import com.atlassian.marketplace.AbsoluteURI
import com.atlassian.marketplace.optionToOptionIO
import com.atlassian.marketplace.http.rest.representations.{Link, LinkFactory}
import com.atlassian.marketplace.model._

import java.util.Date
import java.text.SimpleDateFormat

import scalaz._
import Scalaz._
import scalaz.effect.IO

object SitemapGenerator {
  import LinkFactory._

  def generateMap[C : PluginStore : VendorStore : ConfigManager]: Kleisli[OptionIO, C, xml.Node] = {
    /* Date format for the sitemap's <lastmod> entries. */
    lazy val df: SimpleDateFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSSZ")

    def loc(baseUri: AbsoluteURI, links: List[Link], rel: String): Option[String] =
      links find (_.rel === rel) map { link => baseUri.shows + link.href.toString.tail }

    def lastmod(d: Option[Date]): List[xml.Elem] =
      d.toList map (lastMod => <lastmod>{ df.format(lastMod) }</lastmod>)

    def vendorNode(baseUri: AbsoluteURI, vendorListing: VendorListing): xml.Node =
      loc(baseUri, vendorListing.linksMap, "alternate") cata
        (locUri => <url>
        <loc>{ locUri }</loc>
        <changefreq>weekly</changefreq>
        { lastmod(vendorListing.lastModified) }
        <priority>0.5</priority>
      </url>, xml.Text(""))

    def pluginNode(baseUri: AbsoluteURI, pluginListing: PluginListing): Kleisli[IO, C, xml.Node] = {
      pluginListing.linksMap map { links =>
        loc(baseUri, links, "alternate") cata
          (locUri => <url>
            <loc>{ locUri }</loc>
            <changefreq>weekly</changefreq>
            { lastmod(pluginListing.lastModified) }
            <priority>0.6</priority>
          </url>, xml.Text(""))
      }
    }

    def pluginSupportNode(baseUri: AbsoluteURI, pluginListing: PluginListing): Kleisli[IO, C, xml.Node] = {
      pluginListing.linksMap map { links =>
        loc(baseUri, links, "support") cata
          (locUri => <url>
          <loc>{ locUri }</loc>
          <changefreq>weekly</changefreq>
          { lastmod(pluginListing.lastModified) }
          <priority>0.4</priority>
        </url>, xml.Text(""))
      }
    }

    def pluginNodes(baseUri: AbsoluteURI, pluginListing: PluginListing): Kleisli[IO, C, xml.NodeSeq] = {
      for {
        pn <- pluginNode(baseUri, pluginListing)
        psn <- pluginSupportNode(baseUri, pluginListing)
      } yield pn +: psn
    }

    for {
      ps <- PluginStore[C].findAllPluginListings.liftMK[OptionT]
      vendorListings <- (VendorStore[C].findAllVendorListings map (_.xs)).liftMK[OptionT]
      baseUrl <- ConfigManager[C].baseUri.mapK(optionToOptionIO)
      pluginNodeSeqs <- (ps map (pluginNodes(baseUrl, _))).sequenceU.liftMK[OptionT]
    } yield
      <urlset xmlns="http://www.sitemaps.org/schemas/sitemap/0.9">
        <url>
          <loc>{ baseUrl.shows }</loc>
          <changefreq>daily</changefreq>
          <priority>0.9</priority>
        </url>
        <url>
          <loc>{ baseUrl.shows }search/advanced</loc>
          <changefreq>daily</changefreq>
          <priority>0.8</priority>
        </url>
      
        { pluginNodeSeqs }
        { vendorListings map (vendorNode(baseUrl, _)) }
      </urlset>
  }
}
