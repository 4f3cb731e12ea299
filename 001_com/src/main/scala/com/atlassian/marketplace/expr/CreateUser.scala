/*
 * Create-user instruction: builder f from a Long, continuation g receiving the user.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

case class CreateUser[A](f: Long => User, g: User => A) extends UserExpr[A]
