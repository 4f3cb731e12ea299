/*
 * Holds MongoDB client options, each with a default such as maxPoolSize 50; the write setting w is
 * a WVal, Normal by default.
 */
package com.atlassian.marketplace.model.mongo

case class MongoOptions(
  slaveOk: Boolean = false,
  safe: Boolean = false,
  fsync: Boolean = false,
  w: WVal = WVal.Normal,
  wtimeout: Int = 0,
  connectTimeout: Int = 0,
  socketTimeout: Int = 0,
  autoConnectRetry: Boolean = true,
  maxPoolSize: Int = 50,
  waitQueueTimeout: Int = 120000,
  socketKeepAlive: Boolean = false,
  waitQueueMultiple: Int = 1000)
