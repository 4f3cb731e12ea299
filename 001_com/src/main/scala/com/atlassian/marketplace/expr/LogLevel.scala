/*
 * Supertype of the severity case objects carried in each log expression's level field.
 */
package com.atlassian.marketplace.expr

trait LogLevel
