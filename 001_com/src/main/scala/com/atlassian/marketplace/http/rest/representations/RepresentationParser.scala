/*
 * Reads JSON back into a Representation subtype with the same custom serializers.
 */
package com.atlassian.marketplace.http.rest.representations

import net.liftweb.json._

object RepresentationParser {
  implicit val formats = DefaultFormats + new UrlSjsonSerializer + new LocalDateJsonSerializer
  /**
   * The Manifest names the class to build.
   */
  def parse[M <: Representation](s: String)(implicit mf: Manifest[M]): M = {
    Serialization.read[M](s)
  }
}
