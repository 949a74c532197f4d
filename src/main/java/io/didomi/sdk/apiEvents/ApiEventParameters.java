package io.didomi.sdk.apiEvents;

/**
 * Base of the payloads serialized under "parameters" in an API event. Gson writes the fields of
 * the runtime subclass.
 */
public class ApiEventParameters {
}
