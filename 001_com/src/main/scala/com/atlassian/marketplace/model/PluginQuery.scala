package com.atlassian.marketplace.model

/** A set of criteria that may be used with [[PluginStore#findAll]] or [[PluginStore#findSome]].
  *
  * @param kind a category of plugins to find
  * @param keys if non-empty, restricts the search to plugins with these keys
  * @param app if specified, restricts the search to plugins compatible with this application
  * @param buildNum if specified, restricts the search to plugins compatible with the specified build of the application selected by *app*
  * @param vendor if specified, restricts the search to plugins from this vendor
  * @param categories if non-empty, restricts the search to plugins with these categories
  * @param marketingLabels restricts the search to plugins with these marketing labels
  * @param approvalStatus if specified, restricts the search to one approval status value
  * @param sort specifies how the results should be sorted
  */
case class PluginQuery(kind: PQKind = DefaultKind,
                       keys: Set[String] = Set(),
                       app: Option[Long] = None,
                       buildNum: Option[Long] = None,
                       vendor: Option[Long] = None,
                       categories: Set[String] = Set(),
                       marketingLabels: Set[String] = Set(),
                       approvalStatus: Option[PluginApproval] = None,
                       bannerApproval: Option[BannerApproval] = None,
                       sort: PQSort = DefaultSort,
                       cost: Option[Cost] = None)
