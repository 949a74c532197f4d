package io.didomi.sdk.remote;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * GSON adapter that deserializes an interface type as a given concrete class
 * @param <T> The class that this serializer/deserializer is for
 */
public class GSONInterfaceAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {
    /**
     * The concrete class Gson builds whenever this adapter's type is requested.
     */
    private Class targetClass;

    public GSONInterfaceAdapter(Class klazz) {
        targetClass = klazz;
    }

    /**
     * Gson callback when a JSON is being deserialized
     * @param json the JSON object to deserialize
     * @param type unused class type
     * @param context the JSONDeserializationContext
     * @return the deserialized object
     * @throws JsonParseException an exception while deserializing the object
     */
    @Override
    public T deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        // Only JSON objects are accepted. An array or primitive makes getAsJsonObject() throw
        // IllegalStateException.
        JsonObject jsonObject = json.getAsJsonObject();
        // Passes targetClass rather than type, so Gson builds the concrete class. If this adapter
        // were registered for targetClass itself, this call would come back here without end.
        return context.deserialize(jsonObject, targetClass);
    }

    /**
     * Gson callback when a JSON is being serialized
     * @param t the object to map to JSON
     * @param type unused class type
     * @param context the JSONSerializationContext
     * @return an empty JSON object
     */
    @Override
    public JsonElement serialize(T t, Type type, JsonSerializationContext context) {
        // Every value serializes to {} whatever it holds, so values of this type do not
        // round-trip.
        return new JsonObject();
    }
}
