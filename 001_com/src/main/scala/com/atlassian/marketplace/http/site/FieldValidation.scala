package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.{AbsoluteURI, MUser}
import com.atlassian.marketplace.http.{MFlashMessage, Web}
import com.atlassian.marketplace.model.User
import java.net.URI
import javax.mail.internet.InternetAddress
import net.tanesha.recaptcha.ReCaptchaException
import scalaz._
import scalaz.syntax.monad._
import scalaz.syntax.std.option._
import scalaz.syntax.std.string._

/**
 * Validation of submitted form fields. Each check reads one request parameter (trimmed, blank counts as absent) and
 * names the field in its failure; checks combined with ApplyM report the failures of every field together.
 */
object FieldValidation {
  type FieldValidation[A] = ValidationNel[FieldValidationFailure, A]

  /**
   * Combines validations run in M, collecting the failures of all of them.
   */
  class ApplyM[M[+_]](implicit M: Monad[M]) {
    private val F = M.compose[FieldValidation](Validation.ValidationApplicative[NonEmptyList[FieldValidationFailure]])
    type V[A] = M[FieldValidation[A]]

    def map[A, R](a: V[A])(f: A => R): V[R] = F.map(a)(f)
    def map2[A, B, R](a: V[A], b: V[B])(f: (A, B) => R): V[R] = F.apply2(a, b)(f)
    def map3[A, B, C, R](a: V[A], b: V[B], c: V[C])(f: (A, B, C) => R): V[R] = F.apply3(a, b, c)(f)
    def map4[A, B, C, D, R](a: V[A], b: V[B], c: V[C], d: V[D])(f: (A, B, C, D) => R): V[R] = F.apply4(a, b, c, d)(f)
    def map5[A, B, C, D, E, R](a: V[A], b: V[B], c: V[C], d: V[D], e: V[E])(f: (A, B, C, D, E) => R): V[R] =
      F.apply5(a, b, c, d, e)(f)
    def map6[A, B, C, D, E, G, R](a: V[A], b: V[B], c: V[C], d: V[D], e: V[E], g: V[G])(f: (A, B, C, D, E, G) => R): V[R] =
      F.apply6(a, b, c, d, e, g)(f)
    def map8[A, B, C, D, E, G, H, I, R](a: V[A], b: V[B], c: V[C], d: V[D], e: V[E], g: V[G], h: V[H], i: V[I])(
      f: (A, B, C, D, E, G, H, I) => R): V[R] = F.apply8(a, b, c, d, e, g, h, i)(f)
    def map9[A, B, C, D, E, G, H, I, J, R](a: V[A], b: V[B], c: V[C], d: V[D], e: V[E], g: V[G], h: V[H], i: V[I], j: V[J])(
      f: (A, B, C, D, E, G, H, I, J) => R): V[R] = F.apply9(a, b, c, d, e, g, h, i, j)(f)
  }

  def ApplyM[M[+_]: Monad]: ApplyM[M] = new ApplyM[M]

  /**
   * Flashes the failures (read back as `validationFailures`) and the submitted parameters (`lastReqParams`), so the
   * next page can show the errors and refill the form.
   */
  def handleFailure[M[+_]: Web: Monad: MFlashMessage](errs: NonEmptyList[FieldValidationFailure]): M[Unit] =
    MFlashMessage.putFlashMessage[M]("validationFailures", errs) >> LastRequestParams.handleLastRqParams[M]

  /**
   * The value that f gives for a, or the failure msg on the field.
   */
  def validate[A, B](fieldId: String, fieldName: String, msg: String, a: A, f: A => Option[B]): FieldValidation[B] =
    f(a).toSuccess(FieldValidationFailure(fieldId, fieldName, msg)).toValidationNel

  def validateRequiredM[M[+_]: Web: Functor](fieldId: String, fieldName: String): M[FieldValidation[String]] =
    Web.firstRqParam[M](fieldId) map (validate(fieldId, fieldName, "is required", _, identity[Option[String]]))

  /**
   * A required field whose value f accepts; a value f rejects fails with msg.
   */
  def validateRequiredAndM[M[+_]: Web: Functor, A](fieldId: String, fieldName: String, msg: String, f: String => Option[A]): M[FieldValidation[A]] =
    validateRequiredM[M](fieldId, fieldName) map (_ flatMap (validate(fieldId, fieldName, msg, _, f)))

  /**
   * As validateRequiredAndM with a check run in M; the check runs only when the field is present.
   */
  def validateRequiredAndMM[M[+_]: Web: Monad, A](fieldId: String, fieldName: String, msg: String, f: String => M[Option[A]]): M[FieldValidation[A]] =
    (validateRequiredM[M](fieldId, fieldName) >>= (_ traverse f)) map (_ flatMap (validate(fieldId, fieldName, msg, _, identity[Option[A]])))

  def validateRequiredIntM[M[+_]: Web: Functor](fieldId: String, fieldName: String): M[FieldValidation[Int]] =
    validateRequiredAndM[M, Int](fieldId, fieldName, "must be a valid integer", _.parseInt.toOption)

  def validateRequiredLongM[M[+_]: Web: Functor](fieldId: String, fieldName: String): M[FieldValidation[Long]] =
    validateRequiredAndM[M, Long](fieldId, fieldName, "must be a valid integer", _.parseLong.toOption)

  def validateRequiredFloatM[M[+_]: Web: Functor](fieldId: String, fieldName: String): M[FieldValidation[Float]] =
    validateRequiredAndM[M, Float](fieldId, fieldName, "must be a valid number", _.parseFloat.toOption)

  /**
   * An absent field gives None; a present one must be accepted by f.
   */
  def validateOptionalM[M[+_]: Web: Functor, A](fieldId: String, fieldName: String, msg: String, f: String => Option[A]): M[FieldValidation[Option[A]]] =
    Web.firstRqParam[M](fieldId) map { _.cata(validate(fieldId, fieldName, msg, _, f) map (a => Some(a): Option[A]), Success(None)) }

  def validateOptionalBooleanM[M[+_]: Web: Functor](fieldId: String, fieldName: String): M[FieldValidation[Option[Boolean]]] =
    validateOptionalM[M, Boolean](fieldId, fieldName, "must be true or false", _.parseBoolean.toOption)

  private def absoluteUri(s: String): Option[URI] = AbsoluteURI(s).toOption map (_.toURI)

  def validateOptionalUri[M[+_]: Web: Functor](fieldId: String, fieldName: String): M[FieldValidation[Option[URI]]] =
    validateOptionalM[M, URI](fieldId, fieldName, "must be a valid URL", absoluteUri)

  def validateRequiredUri[M[+_]: Web: Functor](fieldId: String, fieldName: String): M[FieldValidation[URI]] =
    validateRequiredAndM[M, URI](fieldId, fieldName, "must be a valid URL", absoluteUri)

  /**
   * A single plain address such as "ann@example.com" (no display name, no list).
   */
  def validateEmailAddress[M[+_]: Web: Functor](fieldId: String, fieldName: String): M[FieldValidation[String]] =
    validateRequiredAndM[M, String](fieldId, fieldName, "must be a valid email address",
      s => \/.fromTryCatch(new InternetAddress(s, true)).toOption filter (_.getAddress == s) map (_ => s))

  /**
   * The user whose username is the given value; a missing value or an unknown user fails on the field.
   */
  def getUserFromField[M[+_]: MUser: Monad](username: Option[String], fieldId: String, fieldName: String): M[FieldValidation[User]] =
    username.cata(MUser.findUserByUsername[M](_), Option.empty[User].point[M]) map (validate(fieldId, fieldName, "is not registered", _, identity[Option[User]]))

  /**
   * The reCAPTCHA answer of the request, checked by the captcha service. Missing fields, a wrong answer or an
   * unreachable service all fail.
   */
  def validateCaptcha[M[+_]: Web: Monad]: M[FieldValidation[Unit]] =
    for {
      addr <- Web.rqRemoteAddrOrForwardedFor[M]
      c <- Web.firstRqParam[M](Captcha.challengeFieldId)
      r <- Web.firstRqParam[M](Captcha.responseFieldId)
    } yield validate(Captcha.responseFieldId, "Captcha", "was not answered correctly", addr,
      (a: String) => for (ch <- c; re <- r if answered(a, ch, re)) yield ())

  private def answered(addr: String, c: String, r: String) =
    try Captcha.validate(addr, c, r) catch { case _: ReCaptchaException => false }

  def toEitherT[M[+_]: Functor, A](m: M[FieldValidation[A]]): EitherT[M, NonEmptyList[FieldValidationFailure], A] =
    EitherT(m map (_.disjunction))

  def fromEitherT[M[+_]: Functor, A](e: EitherT[M, NonEmptyList[FieldValidationFailure], A]): M[FieldValidation[A]] =
    e.run map (_.validation)
}
