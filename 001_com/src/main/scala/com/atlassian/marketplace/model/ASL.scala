package com.atlassian.marketplace.model

import java.net.URI

/**
 * As a case object, every reference shares this one instance and URI.
 */
case object ASL extends License("asl", Some(new URI("http://www.apache.org/licenses/LICENSE-2.0.html")))
