/*
 * Instruction to list countries: f continues with the stream of countries the interpreter
 * supplies.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.model._

case class FindAllCountries[A](f: Stream[Country] => A) extends CountryExpr[A]
