/*
 * Converts URL values to and from plain JSON strings for Lift JSON, writing each URL's toString
 * and rebuilding it from the text.
 */
package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace.http.URL

import net.liftweb.json._
import net.liftweb.json.JsonAST.{JString, _}

class UrlSjsonSerializer extends Serializer[URL] {
  private val clazz = classOf[URL]

  override def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), URL] = {
    // The backticks compare against clazz rather than binding a new name, so only URL targets
    // match; any non-string JSON then fails with MappingException.
    case (TypeInfo(`clazz`, _), json) => json match {
      case JString(s) => URL(s)
      case x => throw new MappingException("Can't convert " + x + " to URL")
    }
  }

  override def serialize(implicit format: Formats): PartialFunction[Any, JValue] = {
    case x: URL => JString(x.toString)
  }
}
