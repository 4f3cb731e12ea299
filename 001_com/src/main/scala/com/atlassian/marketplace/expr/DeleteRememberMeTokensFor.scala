/*
 * Requests deletion of every token of user u, continuing with a.
 */
package com.atlassian.marketplace.expr

case class DeleteRememberMeTokensFor[A](u: String, a: A) extends RememberMeExpr[A]
