/*
 * Gson adapter that reads and writes java.sql.Time as formatted strings through one
 * SimpleDateFormat per adapter. Both methods are synchronized because SimpleDateFormat keeps
 * mutable state during parse and format. The factory gives a new adapter only when the raw type is
 * exactly Time; for other types it returns null, so Gson moves on to other factories.
 */
package com.oblevex.justin.obscured;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeTypeAdapter extends TypeAdapter<Time> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            return typeToken.getRawType() == Time.class? (TypeAdapter<T>) new TimeTypeAdapter(): null;
        }
    };

    public final DateFormat dateFormat = new SimpleDateFormat("");

    @Override
    public synchronized Time read(JsonReader reader) throws IOException {
        // A JSON null is consumed and maps to a null Time instead of being parsed.
        if(reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        } else {
            try {
                Date date = this.dateFormat.parse(reader.nextString());
                return new Time(date.getTime());
            } catch (ParseException e) {
                // Wraps parse failures so Gson reports them as JSON syntax errors.
                throw new JsonSyntaxException(e);
            }
        }
    }

    @Override
    public synchronized void write(JsonWriter writer, Time value) throws IOException {
        // A null Time is passed to the writer as a null value rather than being formatted.
        writer.value(value == null? null: this.dateFormat.format(value));
    }
}
