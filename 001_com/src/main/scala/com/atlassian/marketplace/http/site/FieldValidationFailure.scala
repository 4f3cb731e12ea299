package com.atlassian.marketplace.http.site

import scalaz.Show

/**
 * Represents a validation error on a particular field.
 */
sealed case class FieldValidationFailure(fieldId: String, fieldName: String, msg: String)

object FieldValidationFailure {
  implicit def FieldValidationFailureShow: Show[FieldValidationFailure] =
    // Renders fieldName, a space, then msg; fieldId is never shown.
    com.atlassian.marketplace.shows((v: FieldValidationFailure) => v.fieldName + " " + v.msg)
}
