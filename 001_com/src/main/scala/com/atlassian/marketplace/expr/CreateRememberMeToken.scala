/*
 * Requests a new token for user u, handing it to f.
 */
package com.atlassian.marketplace.expr

case class CreateRememberMeToken[A](u: String, f: String => A) extends RememberMeExpr[A]
