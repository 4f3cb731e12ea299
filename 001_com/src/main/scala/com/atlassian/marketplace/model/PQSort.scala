/*
 * Base type for PluginQuery sort options; it declares no members.
 */
package com.atlassian.marketplace.model

abstract class PQSort
