/*
 * A singleton SQSort that an SQOrdering can carry as its sort key.
 */
package com.atlassian.marketplace.external.greenzone

case object AddOnSort extends SQSort
