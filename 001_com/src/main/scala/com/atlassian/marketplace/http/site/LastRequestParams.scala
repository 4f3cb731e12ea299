/*
 * Carries one request's parameters into the next request through a flash message under the key
 * "lastReqParams", reads them back, and flattens them into single-valued form fields.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.http.{MFlashMessage, Web}
import scalaz.{Functor, Monad}
import scalaz.syntax.monad._

object LastRequestParams {
  type LastRequestParams = Option[Map[String, Seq[String]]]

  /**
   * Transfers the current request's params to a flash message for use in the next request.
   */
  def handleLastRqParams[M[+_]: Monad: Web: MFlashMessage]: M[Unit] =
    Web.rqParams[M] >>= { MFlashMessage.putFlashMessage[M]("lastReqParams", _) }

  def lastRqParams[M[+_]: Functor: MFlashMessage]: M[LastRequestParams] =
    // The cast is unchecked, so the stored value must be a parameter map.
    MFlashMessage.getFlashMessage[M]("lastReqParams") map { _.asInstanceOf[LastRequestParams] }

  def createGenericFormFields(origFieldsOpt: LastRequestParams): Map[String, String] = {
    val origFields: Map[String, Seq[String]] = origFieldsOpt.getOrElse(Map())
    // Keeps only each parameter's first value, and an empty list becomes "". For example, a ->
    // Seq("x","y") gives a -> "x".
    origFields.map { e ⇒ (e._1, e._2.headOption.getOrElse("")) }
  }
}
