/*
 * Holds constant strings for the build version and a year label.
 */
package com.atlassian.marketplace.gen

object Properties {
  val version = "65-SNAPSHOT"
  val currentYear = "2012"
}
