/*
 * Renders the admin marketing-label page: after the admin check, it loads the labels, converts
 * each to a representation inside M, sorts them by order and embeds them in a template section of
 * the page.
 */
package com.atlassian.marketplace.http.site.admin

import com.atlassian.marketplace.http.{Web, toSoyData}
import com.atlassian.marketplace.http.rest.representations.RepresentationFactory
import com.atlassian.marketplace.http.site.Renderer
import com.atlassian.marketplace.{MAuth, MConfig, MMarketingLabel}

import scalaz.Monad
import scalaz.std.stream._
import scalaz.syntax.monad._
import scalaz.syntax.traverse.{ToFunctorOps => _, _}

object AdminMarketingLabels {
  val pathTemplate = "/admin/marketinglabels"
  val url = pathTemplate

  def apply[M[+_]: Monad: Web: MAuth: MConfig: MMarketingLabel: Renderer]: M[String] = for {
    account <- asAdminOrRedirect[M]
    ls <- MMarketingLabel.findAllMarketingLabels
    // sequence turns the collection of per-label M actions into one M holding all the
    // representations.
    rs <- ls map { RepresentationFactory.marketingLabelToRepresentor(_).representationM } sequence;
    page <- Renderer.renderPage("admin/marketing-labels", "manageLabels" -> Renderer.renderSection[M]("admin.manageMarketingLabels").apply(toSoyData("labels" -> rs.sortBy(_.order))))
  } yield page
}
