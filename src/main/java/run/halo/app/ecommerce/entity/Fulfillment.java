/*
 * Row of the fulfillments table that tracks one order's fulfillment through PENDING, PROCESSING,
 * COMPLETED or FAILED.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * 订单履约。
 */
@Data
@Table("fulfillments")
public class Fulfillment {

    @Id
    private Long id;

    private Long orderId;

    private FulfillmentMethod method;

    private FulfillmentStatus status;

    /**
     * Starts at 0 when a fulfillment is created. The retry task picks up FAILED rows whose
     * nextRetryAt has already passed.
     */
    private Integer retryCount;

    private Instant nextRetryAt;

    private String failureMessage;

    private Instant processedAt;

    private Instant completedAt;

    private Instant createdAt;

    private Instant updatedAt;

    public enum FulfillmentMethod {
        VIRTUAL
    }

    public enum FulfillmentStatus {
        PENDING, PROCESSING, COMPLETED, FAILED
    }
}
