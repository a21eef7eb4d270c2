package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import run.halo.app.ecommerce.entity.Fulfillment;

/**
 * 请求履约订单。
 *
 * @param method 履约方式
 */
@Schema(description = "请求履约")
public record FulfillmentRequest(
    @NotNull
    @Schema(description = "履约方式", requiredMode = Schema.RequiredMode.REQUIRED)
    Fulfillment.FulfillmentMethod method
) {
}
