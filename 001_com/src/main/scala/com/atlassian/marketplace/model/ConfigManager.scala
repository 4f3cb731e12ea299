/*
 * Declares a type class of configuration lookups, each a Kleisli reading one setting from a
 * context C. The base URI and CloudFront lookups give an Option and may be absent; the others give
 * the value directly through Id. The derived trait builds an instance for a context B from an
 * existing instance for A. It maps each B to an A with derive and runs the matching A lookup.
 * DeriveConfigManager.apply makes such an instance from a function and an implicit A instance in
 * scope.
 */
package com.atlassian.marketplace.model

 
import scalaz._, Scalaz._
import com.atlassian.marketplace._
import com.atlassian.marketplace.external._
import com.atlassian.marketplace.http.EmailConfig

/**
 * A broker for config properties.
 */
trait ConfigManager[C] {
  def baseUri: Kleisli[Option, C, AbsoluteURI]
  def macBaseUri: Kleisli[Id, C, AbsoluteURI]
  def hams: Kleisli[Id, C, ServiceConfig]
  def email: Kleisli[Id, C, EmailConfig]
  def answersWebUri: Kleisli[Id, C, AbsoluteURI]
  def cloudfront: Kleisli[Option, C, CloudFrontConfig]
  def cache: Kleisli[Id, C, Boolean]
  def abtest: Kleisli[Id, C, Boolean]
  def esi: Kleisli[Id, C, Boolean]
}

object ConfigManager {
  def apply[C: ConfigManager]: ConfigManager[C] = implicitly[ConfigManager[C]]
}

/**
 * See `DeriveCategoryStore` for an explanation of this type.
 *
 * @see [[com.atlassian.marketplace.model.DeriveCategoryStore]]
 */
trait DeriveConfigManager[B, A] extends ConfigManager[B] {
  implicit def A: ConfigManager[A]
  def derive: B ⇒ A

  /**
   * Each member applies derive to the incoming B and then runs the same-named A lookup, so the
   * value and its Option or Id shape come straight from the A instance.
   */
  def baseUri: Kleisli[Option, B, AbsoluteURI] = Kleisli[Option, B, AbsoluteURI](b ⇒ A.baseUri.run(derive(b)))
  def macBaseUri: Kleisli[Id, B, AbsoluteURI] = Kleisli[Id, B, AbsoluteURI](b ⇒ A.macBaseUri.run(derive(b)))
  def answersWebUri: Kleisli[Id, B, AbsoluteURI] = Kleisli[Id, B, AbsoluteURI](b ⇒ A.answersWebUri.run(derive(b)))
  def hams: Kleisli[Id, B, ServiceConfig] = Kleisli[Id, B, ServiceConfig](b ⇒ A.hams.run(derive(b)))
  def email: Kleisli[Id, B, EmailConfig] = Kleisli[Id, B, EmailConfig](b ⇒ A.email.run(derive(b)))
  def cloudfront: Kleisli[Option, B, CloudFrontConfig] = Kleisli[Option, B, CloudFrontConfig](b ⇒ A.cloudfront.run(derive(b)))
  def cache: Kleisli[Id, B, Boolean] = Kleisli[Id, B, Boolean](b ⇒ A.cache.run(derive(b)))
  def abtest: Kleisli[Id, B, Boolean] = Kleisli[Id, B, Boolean](b ⇒ A.abtest.run(derive(b)))
  def esi: Kleisli[Id, B, Boolean] = Kleisli[Id, B, Boolean](b ⇒ A.esi.run(derive(b)))
}

object DeriveConfigManager {
  def apply[A, B](f: B ⇒ A)(implicit A0: ConfigManager[A]): ConfigManager[B] =
    new DeriveConfigManager[B, A] {
      def A = A0
      def derive = f
    }
}
