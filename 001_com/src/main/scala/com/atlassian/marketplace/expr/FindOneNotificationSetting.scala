/*
 * Looks up a setting by id, and f receives the Option result, which may be empty.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz.Id._

case class FindOneNotificationSetting[A](id: java.lang.Long,
  f: Option[NotificationSetting] => A) extends NotificationSettingExpr[A]
