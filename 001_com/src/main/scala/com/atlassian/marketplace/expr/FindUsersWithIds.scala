/*
 * Instruction looking up users for a list of ids, continuing f with a Stream.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

case class FindUsersWithIds[A](ids: List[Long], f: Stream[User] => A) extends UserExpr[A]
