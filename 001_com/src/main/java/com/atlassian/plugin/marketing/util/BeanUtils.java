/*
 * Checks a bean against its own JAXB annotations by reflection and fails on the first field that
 * is marked required but holds null. It walks the whole class chain, so constraints declared on a
 * superclass are enforced as well.
 */
package com.atlassian.plugin.marketing.util;

import java.lang.reflect.Field;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public final class BeanUtils {
    private BeanUtils() {
    }

    /**
     * Throws IllegalArgumentException for the first field, in the bean's class or a superclass,
     * that its JAXB annotation marks required and that holds null.
     */
    public static void validateRequiredFieldsByAnnotation(Object bean) {
        // Climbs from the runtime class up through every superclass; the loop ends when
        // getSuperclass returns null after Object.
        for (Class<?> c = bean.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                XmlAttribute a = f.getAnnotation(XmlAttribute.class);
                XmlElement e = f.getAnnotation(XmlElement.class);
                XmlElementWrapper w = f.getAnnotation(XmlElementWrapper.class);
                // A field counts as required if any one of the three annotations sets required;
                // fields with none of them, or with required false, are skipped.
                if ((a != null && a.required()) || (e != null && e.required()) || (w != null && w.required())) {
                    // Lets get read private fields; without it, a private field would make get
                    // throw IllegalAccessException.
                    f.setAccessible(true);
                    try {
                        // get boxes primitive fields, so a required int or boolean never fails
                        // this check.
                        if (f.get(bean) == null) {
                            throw new IllegalArgumentException(c.getSimpleName() + "." + f.getName() + " is required");
                        }
                    } catch (IllegalAccessException ex) {
                        // A reflection failure is raised as an unchecked IllegalStateException,
                        // kept apart from the IllegalArgumentException that reports a missing
                        // value.
                        throw new IllegalStateException(ex);
                    }
                }
            }
        }
    }
}
