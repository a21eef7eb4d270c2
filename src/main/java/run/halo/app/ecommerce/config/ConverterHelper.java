/*
 * Wraps one shared Jackson mapper that turns objects into JSON text and back. Any Jackson failure
 * is rethrown as an IllegalArgumentException that keeps the cause.
 */
package run.halo.app.ecommerce.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
 * Converts values to and from the JSON text stored in the database.
 */
public final class ConverterHelper {

    /**
     * findAndAddModules registers the Jackson modules found on the classpath. Dates are written as
     * ISO text instead of numbers.
     */
    private static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder()
        .findAndAddModules()
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .build();

    private ConverterHelper() {
    }

    public static String convertToJson(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to convert value to JSON", e);
        }
    }

    /**
     * This method is package-private, so code outside this package, such as the services, cannot
     * read JSON through it. The R2DBC column converter in this package does use it.
     */
    static <T> T convertFromJson(String json, Class<T> type) {
        try {
            return OBJECT_MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to read JSON as " + type.getName(), e);
        }
    }
}
