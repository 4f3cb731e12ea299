/*
 * A user's notification setting, holding its own id, the owning user's id and one of three detail
 * kinds; the companion supplies scalaz equality and an entity id taken from `_id`.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace._

import scalaz.Equal

sealed case class NotificationSetting(_id: NotificationSetting.Id, user: User.Id, details: NotificationDetails)
object NotificationSetting extends Identify[NotificationSetting] {
  implicit val NotificationSettingEqual = Equal.equalA[NotificationSetting]
  implicit val NotificationSettingEntity = Entity.entityId[NotificationSetting](_._id)
}

/**
 * Salat needs this annotation to serialize and read back fields typed as this abstract trait.
 */
@com.novus.salat.annotations.raw.Salat
sealed trait NotificationDetails
/**
 * No fields, so every instance is equal.
 */
sealed case class NewReview() extends NotificationDetails
sealed case class WatchPlugin(pluginKey: String) extends NotificationDetails
sealed case class WatchVendor(vendor: Vendor.Id) extends NotificationDetails
