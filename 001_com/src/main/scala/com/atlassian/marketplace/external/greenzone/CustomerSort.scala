/*
 * A singleton SQSort case, chosen through SQOrdering when results are ordered.
 */
package com.atlassian.marketplace.external.greenzone

case object CustomerSort extends SQSort
