/*
 * Pins the defaults and the setters of the ProductQuery builder. Each pair of tests first builds a
 * query with no setter calls and checks the empty value, then sets one property and checks that
 * its getter returns the same value. The defaults asserted are none for application, app build
 * number, hosting and limit, an empty payment model set, withVersion false and offset 0.
 */
package com.atlassian.marketplace.client.v2.api;

import com.atlassian.marketplace.client.api.ApplicationKey;
import com.atlassian.marketplace.client.v2.model.HostingType;
import com.atlassian.marketplace.client.v2.model.PaymentModel;
import com.atlassian.upm.api.util.Option;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Test;

import static com.atlassian.upm.api.util.Option.some;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.emptyIterable;
import static org.hamcrest.Matchers.equalTo;

public class ProductQueryTest
{
    @Test
    public void defaultQueryHasNoApplication()
    {
        // A builder with nothing set is the baseline for every default test; those tests differ
        // only in which getter they check.
        ProductQuery q = ProductQuery.builder().build();
        // The type witness on none() gives it the same Option type that getApplication returns, so
        // the generic types of equalTo line up.
        assertThat(q.getApplication(), equalTo(Option.<ApplicationKey> none()));
    }

    @Test
    public void applicationCanBeSet()
    {
        ProductQuery q = ProductQuery.builder().application(some(ApplicationKey.JIRA)).build();
        assertThat(q.getApplication(), equalTo(some(ApplicationKey.JIRA)));
    }

    @Test
    public void defaultQueryHasNoAppBuildNumber()
    {
        ProductQuery q = ProductQuery.builder().build();
        assertThat(q.getAppBuildNumber(), equalTo(Option.<Integer> none()));
    }

    @Test
    public void appBuildNumberCanBeSet()
    {
        ProductQuery q = ProductQuery.builder().appBuildNumber(some(1000)).build();
        assertThat(q.getAppBuildNumber(), equalTo(some(1000)));
    }

    @Test
    public void defaultQueryHasNoHosting()
    {
        ProductQuery q = ProductQuery.builder().build();
        assertThat(q.getHosting(), equalTo(Option.<HostingType> none()));
    }

    @Test
    public void hostingCanBeSet()
    {
        ProductQuery q = ProductQuery.builder().hosting(some(HostingType.CLOUD)).build();
        assertThat(q.getHosting(), equalTo(some(HostingType.CLOUD)));
    }

    @Test
    public void defaultQueryHasNoPaymentModels()
    {
        ProductQuery q = ProductQuery.builder().build();
        // Only emptiness is checked, so any empty Iterable passes, whatever its concrete type.
        assertThat(q.getPaymentModels(), emptyIterable());
    }

    @Test
    public void paymentModelsCanBeSet()
    {
        // Two members show that the setter keeps the whole set, not just one model; equalTo relies
        // on Set equality, so member order does not matter.
        Set<PaymentModel> pms = ImmutableSet.of(PaymentModel.FREE, PaymentModel.PAID_VIA_ATLASSIAN);
        ProductQuery q = ProductQuery.builder().paymentModels(pms).build();
        assertThat(q.getPaymentModels(), equalTo(pms));
    }

    @Test
    public void defaultQueryHasWithVersionFalse()
    {
        ProductQuery q = ProductQuery.builder().build();
        assertThat(q.isWithVersion(), equalTo(false));
    }

    @Test
    public void withVersionCanBeSet()
    {
        ProductQuery q = ProductQuery.builder().withVersion(true).build();
        assertThat(q.isWithVersion(), equalTo(true));
    }

    @Test
    public void defaultQueryHasNoLimit()
    {
        ProductQuery q = ProductQuery.builder().build();
        assertThat(q.getLimit(), equalTo(Option.<Integer> none()));
    }

    @Test
    public void limitCanBeSet()
    {
        ProductQuery q = ProductQuery.builder().limit(some(5)).build();
        assertThat(q.getLimit(), equalTo(some(5)));
    }

    @Test
    public void defaultQueryHasOffsetOfZero()
    {
        ProductQuery q = ProductQuery.builder().build();
        // Offset is a plain int rather than an Option, so its default is the number zero, not
        // none.
        assertThat(q.getOffset(), equalTo(0));
    }

    @Test
    public void offsetCanBeSet()
    {
        ProductQuery q = ProductQuery.builder().offset(5).build();
        assertThat(q.getOffset(), equalTo(5));
    }
}
