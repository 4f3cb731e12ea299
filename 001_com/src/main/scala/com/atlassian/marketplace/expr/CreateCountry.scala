/*
 * Instruction to create a country: f builds it from a Long, and g continues with the result.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

case class CreateCountry[A](f: Long => Country, g: Country => A) extends CountryExpr[A]
