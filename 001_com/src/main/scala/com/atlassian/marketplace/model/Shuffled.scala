/*
 * A PQKind singleton, usable as the kind of a PluginQuery.
 */
package com.atlassian.marketplace.model

case object Shuffled extends PQKind
