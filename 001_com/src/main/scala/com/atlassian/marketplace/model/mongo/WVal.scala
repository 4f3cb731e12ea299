/*
 * Models a write-level setting as four case objects, each mapped to an integer from -1 to 2.
 */
package com.atlassian.marketplace.model.mongo

import scalaz.Scalaz._

sealed abstract class WVal {
  def toInt: Int
}

object WVal {
  /**
   * Negative values give WVal.None (not Option's None), 0 gives Normal and 1 gives Safe; any
   * higher value becomes ReplicasSafe, so fromInt(5).toInt is 2.
   */
  def fromInt(w: Int) =
    if (w lt 0) None
    else if (w === 0) Normal
    else if (w === 1) Safe
    else ReplicasSafe

  case object None extends WVal { val toInt = -1 }
  case object Normal extends WVal { val toInt = 0 }
  case object Safe extends WVal { val toInt = 1 }
  case object ReplicasSafe extends WVal { val toInt = 2 }
}
