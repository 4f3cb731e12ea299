/*
 * Update instruction: original user o, transform f, continuation g receiving the updated user.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

case class UpdateUser[A](o: User, f: User => User, g: User => A) extends UserExpr[A]
