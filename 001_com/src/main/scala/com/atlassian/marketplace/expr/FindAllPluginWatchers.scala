/*
 * Instruction to fetch the watcher settings for pk as a stream, which is handed to f.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz.Id._

case class FindAllPluginWatchers[A](pk: String,
  f: Stream[NotificationSetting] => A) extends NotificationSettingExpr[A]
