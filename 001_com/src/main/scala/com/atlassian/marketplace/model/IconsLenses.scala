/*
 * Lenses for the optional tiny and default images of Icons, plus PimpedLens, which extends a lens
 * ending at Icons to reach either image.
 */
package com.atlassian.marketplace.model

trait IconsLenses {
  import scalaz._, Scalaz._

  val tiny: Icons @> Option[Image] = Lens.lensu((i, t) => i.copy(tiny = t), _.tiny)
  val default: Icons @> Option[Image] = Lens.lensu((i, d) => i.copy(default = d), _.default)

  class PimpedLens[A](l: A @> Icons) {
    val tiny = l andThen IconsLenses.this.tiny
    val default = l andThen IconsLenses.this.default
  }
}
