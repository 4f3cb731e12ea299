/*
 * Instruction to find one country: f continues with the optional country found for id.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

case class FindOneCountry[A](id: Long, f: Option[Country] => A) extends CountryExpr[A]
