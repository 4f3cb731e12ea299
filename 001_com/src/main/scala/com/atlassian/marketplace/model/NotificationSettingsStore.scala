/*
 * Declares notification-setting operations over any context type C; each returns a Kleisli that
 * must be run with a C, yielding an IO, an optional IO result or a stream. The companion's apply
 * summons the implicit instance.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.{OptionIO, StreamIO}
import scalaz.{Kleisli, OptionT, StreamT}
import scalaz.effect.IO

trait NotificationSettingsStore[C] {
  def create(i: Long => NotificationSetting): Kleisli[IO, C, NotificationSetting]
  def remove(id: Long): Kleisli[OptionIO, C, Boolean]
  def find(id: Long): Kleisli[OptionIO, C, NotificationSetting]
  def findPluginWatchers(pluginKey: String): Kleisli[StreamIO, C, NotificationSetting]
  def findByUser(userId: Long): Kleisli[StreamIO, C, NotificationSetting]
  def findWatchersCount(pluginKey: String): Kleisli[IO, C, Int]
  def findByUserAndPluginKey(pluginKey: String, userId: Long): Kleisli[OptionIO, C, NotificationSetting]
}

object NotificationSettingsStore {
  def apply[C](implicit store: NotificationSettingsStore[C]): NotificationSettingsStore[C] = store
}
