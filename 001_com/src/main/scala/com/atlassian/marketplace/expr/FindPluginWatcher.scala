/*
 * Looks up the watcher setting for pk and userId, and f receives the Option result.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz.Id._

case class FindPluginWatcher[A](pk: String, userId: java.lang.Long,
  f: Option[NotificationSetting] => A) extends NotificationSettingExpr[A]
