/*
 * Query instruction holding filter q and bounds b, with continuation f receiving a Cursor of
 * users.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

case class FindAllUsers[A](q: UserQuery, b: QueryBounds, f: Cursor[User] => A) extends UserExpr[A]
