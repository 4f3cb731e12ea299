/*
 * Asks whether token t is valid for u; f gets the answer.
 */
package com.atlassian.marketplace.expr

case class ValidateRememberMeToken[A](u: String, t: String, f: Boolean => A) extends RememberMeExpr[A]
