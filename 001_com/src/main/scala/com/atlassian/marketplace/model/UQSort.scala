package com.atlassian.marketplace.model

/**
 * Represents sort order options for [[UserQuery]].
 */
abstract class UQSort
