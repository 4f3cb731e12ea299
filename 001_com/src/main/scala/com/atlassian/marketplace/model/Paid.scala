/*
 * A Cost singleton, shown as "All Paid" and parsed from "paid".
 */
package com.atlassian.marketplace.model

case object Paid extends Cost
