/*
 * Count operation whose continuation f receives a Long from the interpreter.
 */
package com.atlassian.marketplace.expr

case class InstallCount[A](f: Long => A) extends DataCollectionExpr[A]
