package com.atlassian.marketplace.http.site

import scalaz.{EitherT, Monad, NonEmptyList, Show}

/**
 * Represents a validation error on a particular field.
 */
sealed case class FieldValidationFailure(fieldId: String, fieldName: String, msg: String)

object FieldValidationFailure {
  implicit def FieldValidationFailureShow: Show[FieldValidationFailure] =
    // Renders fieldName, a space, then msg; fieldId is never shown.
    com.atlassian.marketplace.shows((v: FieldValidationFailure) => v.fieldName + " " + v.msg)

  /**
   * `>>` and `>>=` for checks sequenced with FieldValidation.toEitherT, where scalaz's syntax cannot take an EitherT
   * over a covariant M apart.
   */
  implicit class FieldValidationEitherTOps[M[+_]: Monad, A](e: EitherT[M, NonEmptyList[FieldValidationFailure], A]) {
    def >>=[B](f: A => EitherT[M, NonEmptyList[FieldValidationFailure], B]) = e flatMap f
    def >>[B](b: => EitherT[M, NonEmptyList[FieldValidationFailure], B]) = e flatMap (_ => b)
  }
}
