/*
 * Lets code holding a context of type B use a notification-settings store that needs an A: every
 * operation builds a Kleisli that converts b with derive and runs the matching Kleisli of store A
 * on the result. Outputs and effects pass through unchanged. The companion builds one from a
 * conversion function and an implicit store for A.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.{OptionIO, StreamIO}
import scalaz._
import effect.IO

// Exposes a store over context A as a store over context B by mapping each B to an A.
trait DeriveNotificationSettingsStore[B, A] extends NotificationSettingsStore[B] {
  def A: NotificationSettingsStore[A]
  def derive: B => A

  def create(i: Long => NotificationSetting): Kleisli[IO, B, NotificationSetting] =
    Kleisli((b: B) => A.create(i).run(derive(b)))

  def remove(id: Long): Kleisli[OptionIO, B, Boolean] =
    Kleisli((b: B) => A.remove(id).run(derive(b)))

  def findPluginWatchers(pk: String): Kleisli[StreamIO, B, NotificationSetting] =
    Kleisli((b: B) => A.findPluginWatchers(pk).run(derive(b)))

  def findByUser(userId: Long): Kleisli[StreamIO, B, NotificationSetting] =
    Kleisli((b: B) => A.findByUser(userId).run(derive(b)))

  def findWatchersCount(pk: String): Kleisli[IO, B, Int] =
    Kleisli((b: B) => A.findWatchersCount(pk).run(derive(b)))

  def find(id: Long): Kleisli[OptionIO, B, NotificationSetting] =
    Kleisli((b: B) => A.find(id).run(derive(b)))

  def findByUserAndPluginKey(pk: String, userId: Long): Kleisli[OptionIO, B, NotificationSetting] =
    Kleisli((b: B) => A.findByUserAndPluginKey(pk, userId).run(derive(b)))
}

object DeriveNotificationSettingsStore {
  /**
   * Type parameters run A, B here but B, A on the trait; the implicit store must exist for A, the
   * target context.
   */
  def apply[A, B](f: B => A)(implicit a0: NotificationSettingsStore[A]): NotificationSettingsStore[B] =
    new DeriveNotificationSettingsStore[B, A] {
      val A = a0
      val derive = f
    }
}
