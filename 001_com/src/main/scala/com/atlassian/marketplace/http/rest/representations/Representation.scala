/*
 * Turns a case class instance into JSON through lift-json, or reflects its fields into a
 * name-value map that becomes Soy template data.
 */
package com.atlassian.marketplace.http.rest.representations

import net.liftweb.json.Serialization._
import net.liftweb.json._
import scalaz.Scalaz._
import com.atlassian.marketplace.http.SoyDataFormatter

trait Representation { this: Product =>

  /**
   * Custom URL and LocalDate serializers reach write in asJson implicitly.
   */
  implicit val formats = Serialization.formats(NoTypeHints) + new UrlSjsonSerializer + new LocalDateJsonSerializer

  def asJson: String = write(this)

  // Collects the declared fields of the implementing class, leaving out synthetic ones and the formats field
  private def getCCParams(): Map[String, Any] = {
    this.getClass.getDeclaredFields.filter(x => !x.getName.contains("$")).foldLeft(Map[String, Any]())((a, f) => {
      // Case class fields are private, so each must be opened before reading.
      f.setAccessible(true)
      if (f.getName /== "formats")
        a + (f.getName -> f.get(this))
      else
        a
    })
  }

  def toMap: Map[String, Any] = getCCParams()

  def toSoyData =
    com.atlassian.marketplace.http.mapToSoyData(toMap)(SoyDataFormatter.DefaultSoyDataFormatter)

}
