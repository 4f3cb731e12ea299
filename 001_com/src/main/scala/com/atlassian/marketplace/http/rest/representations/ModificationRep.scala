/*
 * Records who made a modification and when, as a java.util.Date.
 */
package com.atlassian.marketplace.http.rest.representations

import java.util.Date

case class ModificationRep(
  by: String,
  date: Date
) extends Representation
