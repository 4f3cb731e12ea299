/*
 * Unchecked exception whose messages live only in errs, never empty by NonEmptyList's type.
 */
package com.atlassian.marketplace

import scalaz.NonEmptyList

case class ConfigException(errs: NonEmptyList[String]) extends RuntimeException
