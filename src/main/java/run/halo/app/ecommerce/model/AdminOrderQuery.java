/*
 * Filter record for the console order list, plus the springdoc description of its two query
 * parameters. A null field means that filter is not applied.
 */
package run.halo.app.ecommerce.model;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import org.jspecify.annotations.Nullable;
import org.springdoc.core.fn.builders.operation.Builder;

import run.halo.app.ecommerce.entity.Order;

/**
 * 后台订单列表筛选条件。
 *
 * @param keyword       订单号关键字
 * @param paymentStatus 支付状态
 */
public record AdminOrderQuery(@Nullable String keyword, Order.@Nullable PaymentStatus paymentStatus) {

    /**
     * Adds keyword as a string parameter and paymentStatus as an enum parameter to an operation
     * builder, matching the record's components.
     */
    public static void buildParameters(Builder builder) {
        builder.parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("keyword")
                .description("Keyword in the order code")
                .implementation(String.class))
            .parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("paymentStatus")
                .description("Payment status")
                .implementation(Order.PaymentStatus.class));
    }
}
