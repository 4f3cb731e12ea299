/*
 * Instruction node that reserves a scheduled job and continues with the optional job returned.
 */
package com.atlassian.marketplace.expr

import org.scala_tools.time.Imports._

import com.atlassian.marketplace.model._

case class ReserveScheduledJob[A](
  e: String,
  n: String,
  t: DateTime,
  p: Duration,
  f: Option[ScheduledJob] => A
) extends ScheduledJobExpr[A]
