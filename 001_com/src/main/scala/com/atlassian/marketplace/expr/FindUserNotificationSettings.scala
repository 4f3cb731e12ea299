package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

/**
 * Hands every setting of the user to f as one Stream.
 */
case class FindUserNotificationSettings[A](userId: java.lang.Long,
  f: Stream[NotificationSetting] => A) extends NotificationSettingExpr[A]
