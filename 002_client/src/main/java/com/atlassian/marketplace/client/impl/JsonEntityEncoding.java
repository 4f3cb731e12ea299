/*
 * Turns model objects into JSON and back with Jackson, working on fields rather than getters.
 * Reading ignores JSON properties the model lacks. Writing leaves out nulls, sorts map entries by
 * key and formats dates as UTC days through a separate writer built from the same mapper.
 */
package com.atlassian.marketplace.client.impl;

import com.atlassian.marketplace.client.MpacException;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * JSON through the model's fields. Dates are read as full timestamps and written as UTC days; map
 * keys are written in order and absent values are left out.
 */
public class JsonEntityEncoding implements EntityEncoding
{
    /**
     * Field visibility ANY with getters switched off means private fields are bound even on
     * classes without setters or getters. The inclusion pair applies NON_NULL both to properties
     * and to map or collection contents.
     */
    private final ObjectMapper mapper = new ObjectMapper()
        .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
        .setVisibility(PropertyAccessor.GETTER, Visibility.NONE)
        .setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE)
        .setDefaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.NON_NULL))
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
    private final ObjectWriter writer;

    public JsonEntityEncoding()
    {
        // The day format applies only to the writer. Decoding uses the mapper's default date
        // handling, so a full timestamp from the server is still accepted.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A Date is written as its UTC calendar day, so an instant late in the day at a positive
        // offset may come out as the previous day.
        writer = mapper.writer(day);
    }

    public <T> T decode(InputStream stream, Class<T> type) throws MpacException
    {
        try
        {
            return mapper.readValue(stream, type);
        }
        catch (JsonProcessingException e)
        {
            throw new MpacException.InvalidResponseError(e);
        }
        catch (IOException e)
        {
            throw new MpacException(e);
        }
    }

    public void encode(OutputStream stream, Object entity) throws MpacException
    {
        try
        {
            writer.writeValue(stream, entity);
        }
        catch (IOException e)
        {
            throw new MpacException(e);
        }
    }
}
