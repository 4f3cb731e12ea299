package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

import scalaz.Id._

// GADT

case class CreateNotificationSetting[A](f: java.lang.Long => NotificationSetting,
    g: NotificationSetting => A) extends NotificationSettingExpr[A]
