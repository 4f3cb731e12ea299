/*
 * Describes the inclusive range of builds of one application that something works with, and tests
 * an application and optional build against it; shown as multi-line text.
 */
package com.atlassian.marketplace.model

import scalaz._
import scalaz.Scalaz._

sealed case class Compatibility(
  application: Application.Id,
  min: Application.BuildNumber,
  max: Application.BuildNumber,
  comment: Option[String] = None
) {
  def compatible(application: Application.Id, buildNum: Option[Application.BuildNumber] = None): Boolean = {
    if (this.application === application) {
      buildNum map { bn =>
        // With min 100 and max 200, builds 100 and 200 match but 201 does not; with no build
        // given, any build of the matching application matches.
        min.lte(bn) && max.gte(bn)
      } getOrElse true
    } else false
  }

  override lazy val toString = "Compatibility(\n  application = %s\n, min = %s\n, max = %s\n, comment = %s\n)".format(application.shows, min.shows, max.shows, comment.shows)
}

object Compatibility {
  implicit lazy val CompatibilityShow: Show[Compatibility] = Show.showFromToString[Compatibility]
}
