/*
 * Describes a request to enable the add-on with this key, reporting an optional ServiceError.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.external._

case class EnableHamsAddOn[A](key: String, f: Option[ServiceError] => A) extends HamletExpr[A]
