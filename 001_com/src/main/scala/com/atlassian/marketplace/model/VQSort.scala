/*
 * Base type for the sort orders that a VendorQuery can carry.
 */
package com.atlassian.marketplace.model

abstract class VQSort
