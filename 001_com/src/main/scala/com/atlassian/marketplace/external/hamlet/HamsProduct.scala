/*
 * Immutable product record; parent may hold another product, so products can form a chain.
 */
package com.atlassian.marketplace.external.hamlet

case class HamsProduct(key: String,
                       name: String,
                       self: Option[String],
                       description: Option[String],
                       parent: Option[HamsProduct])
