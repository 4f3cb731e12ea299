/*
 * Describes a country record, with structural equality and an entity identity built from its _id,
 * both supplied implicitly by the companion.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.{Entity, Identify}
import scalaz.Equal

case class Country(
  _id: java.lang.Long,
  isoCode: String,
  name: String,
  region: String
)

object Country extends Identify[Country] {
  implicit val CountryEqual = Equal.equalA[Country]
  implicit val CountryEntity: Entity[Country] = Entity.entityId[Country](c => Id(c._id))
}
