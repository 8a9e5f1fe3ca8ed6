/*
 * Gson adapter that writes dates in the US medium date-time format and reads them leniently. read
 * passes each string to parseDate. parseDate tries the default-locale medium format, then a US
 * pattern chosen by whether an AM or PM marker appears, then ISO 8601, and throws only when all of
 * them fail. DateFormat instances keep internal state, so parseDate and write are synchronized on
 * the adapter.
 */
package com.cylara.mobiaudit.json;

import com.google.gson.JsonSyntaxException;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateTypeAdapter extends TypeAdapter<Date> {

    private final DateFormat formatter = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US
    );
    
    private final DateFormat sdf = new SimpleDateFormat( "MMM d, y HH:mm:ss", Locale.US );
    
    private final DateFormat sdfam = new SimpleDateFormat( "MMM d, y h:mm:ss a", Locale.US );  
    
    private final DateFormat defaultFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    static {
        new TypeAdapterFactory() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
                return typeToken.getRawType() == Date.class ? (TypeAdapter<T>) new DateTypeAdapter() : null;
            }
        };
    }

    // Tries the default locale format, then the US formats, then ISO 8601.
    private synchronized Date parseDate(String text) {
        try {
            return defaultFormatter.parse(text);
        } catch (ParseException ignored) { }

        try {
            
            // Text without a marker is read with the 24-hour pattern, as in "14:30:00"; otherwise
            // the 12-hour pattern expects the marker.
            if ( (!text.contains("AM")) && (!text.contains("PM"))) {
                return sdf.parse(text);
            } else  {
                return sdfam.parse(text);
            }
        } catch (ParseException ignored) { }

        try {
            // Last fallback. A failure here is rethrown as JsonSyntaxException, carrying the text.
            return ISO8601Utils.parse(text, new ParsePosition(0));
        } catch (ParseException e) {
            throw new JsonSyntaxException(text, e);
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        // nextNull consumes the JSON null so the reader moves past it, and the result is a null
        // Date.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return parseDate(in.nextString());
    }

    @Override
    public synchronized void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        // Writing always uses the US format, but reading tries the default locale first, so in
        // other locales reading back what was written depends on the later fallbacks.
        String dateAsString = formatter.format(value);
        out.value(dateAsString);
    }
}
