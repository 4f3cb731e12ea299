/*
 * Holds only the baseZone string, kept under the SpamHaus config name.
 */
package com.atlassian.marketplace

case class SpamHausConfig(baseZone: String)
