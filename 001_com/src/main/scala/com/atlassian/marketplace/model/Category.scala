/*
 * Models an add-on category and supplies implicit Versioned and Equal instances for it, the latter
 * using the case class's own field-by-field equality.
 */
package com.atlassian.marketplace.model

import scalaz.Equal
import scalaz.Scalaz._
import com.atlassian.marketplace._

/**
 * Represents a category for grouping add-ons.
 */
sealed case class Category(
    val _id: Category.Id,
    val name: String,
    val description: String,
    val _version: ObjVersion = ObjVersion(),
    val icon: Image) {
}

object Category extends Identify[Category] {

  implicit lazy val CategoryVersioned: Versioned[Category] = new Versioned[Category] {
    def id(c: Category) = c._id
    def version(c: Category) = c._version
    // Builds a new Category via copy, leaving the original's version unchanged.
    def version(c: Category, newVer: ObjVersion) = c.copy(_version = newVer)
  }

  implicit lazy val CategoryEqual: Equal[Category] = Equal.equalA[Category]
}
