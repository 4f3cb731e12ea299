/*
 * Base type for query kinds, with an Equal based on universal equality.
 */
package com.atlassian.marketplace.model

import scalaz.Equal

abstract class PQKind
object PQKind {
  implicit def PQKindEqual: Equal[PQKind] = Equal.equalA
}
