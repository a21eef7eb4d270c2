/*
 * Row of the order_timelines table: one event on an order with its action, category, status
 * change, message, payload text and operator.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * 订单时间线条目。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("order_timelines")
public class OrderTimeline {

    @Id
    private Long id;

    private Long orderId;

    private String action;

    private String category;

    /**
     * Holds enum names as text, for example "UNPAID" before and "PAID" after; either may be null.
     */
    private String statusBefore;

    private String statusAfter;

    private String message;

    private String payload;

    private String operator;

    private Instant createdAt;
}
