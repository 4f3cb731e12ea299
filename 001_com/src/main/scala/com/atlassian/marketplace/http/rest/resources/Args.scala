/*
 * Route path arguments that turn URL segments into typed model ids and back, numeric ids by
 * parsing a Long and review ids by keeping the string, each wrapped by the model's constructor.
 */
package com.atlassian.marketplace.http.rest.resources

import bigtop.routes.core.Arg
import com.atlassian.marketplace.model._
import scalaz.@@

/**
 * Path parameter types that we need for routes that map to the Marketplace resource classes.
 */
object Args {
  // Turns an unparseable number into None
  val ex = scala.util.control.Exception.failAsValue(classOf[NumberFormatException])(None)

  class Id[A, I](f: Long => I) extends Arg[I] {
    /**
     * Parsing runs inside ex, so "42" gives Some(f(42)), while "abc", an empty segment or an
     * out-of-range "9223372036854775808" make toLong throw NumberFormatException and yield None.
     */
    override def decode(in: String): Option[I] = ex(Some(f(in.toLong)))
    override def encode(out: I): String = out.toString
  }

  class StringId[A, S <: String @@ A](f: String => S) extends Arg[S] {
    /**
     * Every string decodes, the empty one included.
     */
    override def decode(in: String): Option[S] = Some(f(in))
    override def encode(out: S): String = out.toString
  }

  object VendorId extends Id[Vendor, Vendor.Id](Vendor.Id(_))
  object PluginId extends Id[Plugin, Plugin.Id](Plugin.Id(_))
  object PluginBuildNumber extends Id[PluginVersion, Plugin.BuildNumber](Plugin.BuildNumber(_))
  object ApplicationBuildNumber extends Id[ApplicationVersion, Application.BuildNumber](Application.BuildNumber(_))
  object UserId extends Id[User, User.Id](User.Id(_))
  object NotificationSettingId extends Id[NotificationSetting, NotificationSetting.Id](NotificationSetting.Id(_))
  /**
   * Review ids are strings, so this uses StringId instead of Id.
   */
  object ReviewId extends StringId[Review, Review.Id](Review.Id(_))
  object ArtifactSubmissionId extends Id[ArtifactSubmission, ArtifactSubmission.Id](ArtifactSubmission.Id(_))
}
