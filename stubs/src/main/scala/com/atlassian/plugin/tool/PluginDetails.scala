// Stand-in for the plugin-info tool's details of a plugin JAR (see PluginInfoTool). The marketing
// bean comes from the server's own marketing factory, whose Java sources scalac reads through the
// -sourcepath in stubs/pom.xml; its classes are the server's at run time.
package com.atlassian.plugin.tool

import com.atlassian.plugin.marketing.{DefaultPluginMarketingFactory, PluginMarketingFactory}
import com.atlassian.plugin.marketing.bean.PluginMarketing
import com.atlassian.plugin.tool.bean.PluginConfigurationBean
import java.io.ByteArrayInputStream

/** Takes the jar's entries by name; either bean is null when its descriptor is absent. */
class PluginDetails(entries: java.util.Map[String, Array[Byte]], pluginBean: PluginConfigurationBean) {
  def getMarketingBean: PluginMarketing = Option(entries.get(PluginMarketingFactory.MARKETING_FILE_NAME))
    .map(xml => new DefaultPluginMarketingFactory().getPluginMarketingInfo(new ByteArrayInputStream(xml))).orNull

  def getPluginBean: PluginConfigurationBean = pluginBean
}
