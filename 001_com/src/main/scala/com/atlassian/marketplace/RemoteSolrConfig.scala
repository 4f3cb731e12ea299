/*
 * Solr setting that points at an absolute URI, the other shown SolrConfig case.
 */
package com.atlassian.marketplace

case class RemoteSolrConfig(uri: AbsoluteURI) extends SolrConfig
