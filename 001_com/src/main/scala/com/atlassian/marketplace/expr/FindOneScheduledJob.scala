/*
 * Instruction node that looks up one scheduled job and continues with the optional result.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

case class FindOneScheduledJob[A](
  e: String,
  f: Option[ScheduledJob] => A
) extends ScheduledJobExpr[A]
