/*
 * A Cost singleton, shown as "Paid via Atlassian" and parsed from "marketplace".
 */
package com.atlassian.marketplace.model

case object MarketplacePaid extends Cost
