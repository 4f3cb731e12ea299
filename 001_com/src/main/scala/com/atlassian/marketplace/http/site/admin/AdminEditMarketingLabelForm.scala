/*
 * Serves the admin edit form for one marketing label. The key comes from the first request
 * parameter, the label is looked up, turned into a representation and rendered as the manageLabels
 * section of the marketing-labels page.
 */
package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace._
import com.atlassian.marketplace.http.Web.{firstRqParam, toWebOptionOps}
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory
import com.atlassian.marketplace.http.site.Renderer
import com.atlassian.marketplace.http.site.Renderer.{renderPage, renderSection}
import com.atlassian.marketplace.http.{SoyDataFormatter, Web, toSoyData, urlEncode}
import scalaz.Monad
import scalaz.syntax.monad._

object AdminEditMarketingLabelForm {
  val pathTemplate = "/admin/marketinglabels/:key/edit"
  /**
   * Builds a link to this form by putting the URL-encoded key in place of the :key placeholder in
   * pathTemplate.
   */
  def url(key: String): String = pathTemplate.replace(":key", urlEncode(key))

  def apply[M[+_]: Monad: Web: MAuth: MConfig: MMarketingLabel: Renderer]: M[String] =
    for {
      account <- asAdminOrRedirect
      // A missing key parameter and an unknown label both go through orPass, so the later steps
      // run only when a label is found.
      marketingLabel <- firstRqParam("key").orPass >>= { MMarketingLabel.findMarketingLabelByKey(_).orPass }
      rep <- RepresentationFactory.marketingLabelToRepresentor(marketingLabel).representationM
      page <- renderPage("admin/marketing-labels", "manageLabels" -> renderSection("admin.editMarketingLabelForm").apply(toSoyData("label" -> rep)(SoyDataFormatter.DefaultSoyDataFormatter)))
    } yield page
}
