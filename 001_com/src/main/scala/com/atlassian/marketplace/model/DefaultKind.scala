/*
 * A PQKind singleton; it is PluginQuery's default kind.
 */
package com.atlassian.marketplace.model

case object DefaultKind extends PQKind
