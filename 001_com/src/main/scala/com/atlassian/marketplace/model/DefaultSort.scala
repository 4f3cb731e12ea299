/*
 * A PQSort singleton; it is PluginQuery's default sort.
 */
package com.atlassian.marketplace.model

case object DefaultSort extends PQSort
