/*
 * Counts the watchers for pk and hands the Int count to f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz.Id._

case class FindPluginWatchersCount[A](pk: String,
  f: Int => A) extends NotificationSettingExpr[A]
