/*
 * A PQSort singleton, usable as the sort of a PluginQuery.
 */
package com.atlassian.marketplace.model

case object ByName extends PQSort
