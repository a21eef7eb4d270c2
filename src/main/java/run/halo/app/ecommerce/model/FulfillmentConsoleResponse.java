/*
 * Console view of a fulfillment that copies every Fulfillment column, including retry state and
 * timestamps, into an immutable record.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import run.halo.app.ecommerce.entity.Fulfillment;

/**
 * 后台履约响应 DTO。
 */
@Schema(description = "管理员履约响应")
public record FulfillmentConsoleResponse(
    Long id,
    Long orderId,
    Fulfillment.FulfillmentMethod method,
    Fulfillment.FulfillmentStatus status,
    Integer retryCount,
    Instant nextRetryAt,
    String failureMessage,
    Instant processedAt,
    Instant completedAt,
    Instant createdAt,
    Instant updatedAt
) {
    /**
     * Maps each getter one to one in component order. listByOrderId maps every stored row through
     * this method, and createFulfillment maps the saved or reloaded row.
     */
    public static FulfillmentConsoleResponse from(Fulfillment fulfillment) {
        return new FulfillmentConsoleResponse(fulfillment.getId(), fulfillment.getOrderId(),
            fulfillment.getMethod(), fulfillment.getStatus(), fulfillment.getRetryCount(),
            fulfillment.getNextRetryAt(), fulfillment.getFailureMessage(),
            fulfillment.getProcessedAt(), fulfillment.getCompletedAt(),
            fulfillment.getCreatedAt(), fulfillment.getUpdatedAt());
    }
}
