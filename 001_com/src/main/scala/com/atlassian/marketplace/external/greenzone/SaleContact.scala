/*
 * Email and name of a contact attached to a PluginSale.
 */
package com.atlassian.marketplace.external.greenzone

case class SaleContact(email: String, name: String)
