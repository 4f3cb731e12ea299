/*
 * A Cost singleton, shown as "All Free" and parsed from "free".
 */
package com.atlassian.marketplace.model

case object Unpaid extends Cost
