/*
 * Requests deletion of token t for user u, then continues with a.
 */
package com.atlassian.marketplace.expr

case class DeleteRememberMeToken[A](u: String, t: String, a: A) extends RememberMeExpr[A]
