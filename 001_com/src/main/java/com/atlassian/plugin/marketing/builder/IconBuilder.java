/*
 * Gives icon builders their own type; an icon bean reads only the inherited image path.
 */
package com.atlassian.plugin.marketing.builder;

public interface IconBuilder extends BeanWithImageBuilder {
}
