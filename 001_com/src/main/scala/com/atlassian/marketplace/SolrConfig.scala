/*
 * Memberless, unsealed marker trait; shown implementations are EmbeddedSolrConfig and
 * RemoteSolrConfig.
 */
package com.atlassian.marketplace

trait SolrConfig
