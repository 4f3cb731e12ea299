/*
 * The base class for the license-type case objects that SaleQuery filters on.
 */
package com.atlassian.marketplace.external.greenzone

abstract class SQLicenseType
