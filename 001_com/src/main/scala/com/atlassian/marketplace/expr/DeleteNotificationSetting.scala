/*
 * Instruction to delete the given setting and then continue with the value a.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz.Id._

case class DeleteNotificationSetting[A](n: NotificationSetting,
  a: A) extends NotificationSettingExpr[A]
