/*
 * Scalaz lenses over Address, one per field; each reads the field and sets it by copying the
 * Address with only that field replaced. Only line1 is a required String, and the other fields are
 * Options. The two nested classes extend an outer lens that reaches an Address, so the field
 * lenses can be used from the outer value.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.applicAndThen

trait AddressLenses {
  import scalaz._, Scalaz._

  val line1: Address @> String = Lens.lensu((a, l) => a.copy(line1 = l), _.line1)
  val line2: Address @> Option[String] = Lens.lensu((a, l) => a.copy(line2 = l), _.line2)
  val city: Address @> Option[String] = Lens.lensu((a, c) => a.copy(city = c), _.city)
  val state: Address @> Option[String] = Lens.lensu((a, s) => a.copy(state = s), _.state)
  val postCode: Address @> Option[String] = Lens.lensu((a, p) => a.copy(postCode = p), _.postCode)
  val country: Address @> Option[String] = Lens.lensu((a, c) => a.copy(country = c), _.country)

  class PimpedLens[A](l: A @> Address) {
    val line1 = l andThen AddressLenses.this.line1
    val line2 = l andThen AddressLenses.this.line2
    val city = l andThen AddressLenses.this.city
    val state = l andThen AddressLenses.this.state
    val postCode = l andThen AddressLenses.this.postCode
    val country = l andThen AddressLenses.this.country
  }
  /**
   * The Address sits inside an applicative F, so plain andThen cannot join A @> F[Address] with
   * Address @> String, and composition goes through applicAndThen instead.
   */
  class PimpedApplicLens[A, F[_]: Applicative](l: A @> F[Address]) {
    val line1 = applicAndThen(l, AddressLenses.this.line1)
  }
}
