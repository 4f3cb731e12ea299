/*
 * Single-user lookup by Long (Left) or String (Right), continuing with f on the optional result.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz._
import Scalaz._

case class FindOneUser[A](e: Either[Long, String], f: Option[User] => A) extends UserExpr[A]
