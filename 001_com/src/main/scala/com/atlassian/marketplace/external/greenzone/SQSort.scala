/*
 * The base class for the sort keys that an SQOrdering can hold.
 */
package com.atlassian.marketplace.external.greenzone

abstract class SQSort
