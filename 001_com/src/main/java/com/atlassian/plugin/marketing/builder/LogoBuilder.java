/*
 * Gives logo builders their own type; a logo bean reads only the inherited image path.
 */
package com.atlassian.plugin.marketing.builder;

public interface LogoBuilder extends BeanWithImageBuilder {
}
