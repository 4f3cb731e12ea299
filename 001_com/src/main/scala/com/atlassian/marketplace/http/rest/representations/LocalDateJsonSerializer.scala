/*
 * Converts Joda LocalDate values to and from JSON strings for lift-json, writing each date with
 * its ISO toString and parsing strings back.
 */
package com.atlassian.marketplace.http.rest.representations

import org.joda.time.LocalDate
import net.liftweb.json._
import net.liftweb.json.JsonAST.{JString, _}

class LocalDateJsonSerializer extends Serializer[LocalDate] {
  private val clazz = classOf[LocalDate]

  override def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), LocalDate] = {
    // only claims values whose target type is LocalDate
    case (TypeInfo(`clazz`, _), json) => json match {
      // Parses the ISO form that serialize writes, so values round-trip.
      case JString(s) => LocalDate.parse(s)
      // Non-string JSON, such as a number or null, fails mapping.
      case _ => throw new MappingException("Can't convert " + json + " to LocalDate")
    }
  }

  override def serialize(implicit format: Formats): PartialFunction[Any, JValue] = {
    case x: LocalDate => new JString(x.toString)
  }
}
