package com.atlassian.marketplace.http.rest.representations

import com.atlassian.marketplace.http.URL
import scalaz.Scalaz._

/**
 * Abstraction of a link element.
 *
 * Unlike most Representations it does not have its own links.
 */
sealed case class Link(href: URL, rel: String, `type`: Option[String] = None) extends Representation {
  /**
   * Two links are equal if they have the same relation and media type, regardless of the URL.
   */
  override def equals(obj: Any): Boolean = obj match {
    case that: Link => (rel === that.rel) && (`type` === that.`type`)
    case _ => false
  }
  /**
   * Hashes only rel and type to match equals; adding href would break the equals/hashCode contract
   * in sets and maps.
   */
  override def hashCode(): Int = rel.hashCode * 31 + `type`.hashCode
}
