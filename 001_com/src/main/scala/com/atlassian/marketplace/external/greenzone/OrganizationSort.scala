/*
 * A singleton SQSort value that can be passed in SaleQuery's order.
 */
package com.atlassian.marketplace.external.greenzone

case object OrganizationSort extends SQSort
