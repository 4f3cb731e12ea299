/*
 * Solr setting that holds only a home path string, one case of SolrConfig.
 */
package com.atlassian.marketplace

case class EmbeddedSolrConfig(home: String) extends SolrConfig
