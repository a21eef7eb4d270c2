/*
 * Registers a custom R2DBC conversion so that two value classes are written to the database as
 * JSON strings and rebuilt from them on read. The dialect is resolved from the connection factory.
 * A single converter picks the direction from the target type and hands the actual work to
 * ConverterHelper.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.spi.ConnectionFactory;

import java.util.Set;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.data.r2dbc.convert.R2dbcCustomConversions;
import org.springframework.data.r2dbc.dialect.DialectResolver;

import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;

/**
 * Stores the JSON columns {@link OrderItem.ProductVariantSnapshot} and
 * {@link VirtualDeliveryConfig.Config} as text.
 */
@Configuration
class R2dbcConfig {

    @Bean
    R2dbcCustomConversions r2dbcCustomConversions(ConnectionFactory connectionFactory) {
        return R2dbcCustomConversions.of(DialectResolver.getDialect(connectionFactory),
            new JsonColumnConverter());
    }

    /**
     * Spring calls this converter only for the four type pairs declared in getConvertibleTypes.
     */
    static class JsonColumnConverter implements GenericConverter {

        @Override
        public Set<ConvertiblePair> getConvertibleTypes() {
            return Set.of(
                new ConvertiblePair(OrderItem.ProductVariantSnapshot.class, String.class),
                new ConvertiblePair(String.class, OrderItem.ProductVariantSnapshot.class),
                new ConvertiblePair(VirtualDeliveryConfig.Config.class, String.class),
                new ConvertiblePair(String.class, VirtualDeliveryConfig.Config.class));
        }

        @Override
        public Object convert(Object source, TypeDescriptor sourceType,
            TypeDescriptor targetType) {
            // A String target means a column is being written, so the value is serialized. Every
            // other declared target is one of the two value classes, so the source must be the
            // stored text, and it is read back as that class.
            if (String.class.equals(targetType.getType())) {
                return ConverterHelper.convertToJson(source);
            }
            return ConverterHelper.convertFromJson((String) source, targetType.getType());
        }
    }
}
