/*
 * Names the transformation that interprets HttpcExpr steps holding IO continuations into IO.
 */
package com.atlassian.marketplace.expr
package eval

import scalaz.~>
import scalaz.effect.IO

package object dispatch {
  type HttpcExprEval = ({ type λ[α] = HttpcExpr[IO[α]] })#λ ~> IO
}
