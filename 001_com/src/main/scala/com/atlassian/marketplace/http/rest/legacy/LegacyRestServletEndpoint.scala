package com.atlassian.marketplace.http.rest.legacy

// buildNum is boxed so that it may be absent (null)
case class LegacyParams(appKey: String, buildNum: java.lang.Long, max: Int, offset: Int)
