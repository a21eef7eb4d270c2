/*
 * Row of the orders table holding the total, customer notes, shipping address, order status and
 * payment status.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * 订单。
 */
@Data
@Table("orders")
public class Order {

    @Id
    private Long id;

    private String orderCode;

    private Long salesChannelId;

    private Long customerId;

    private BigDecimal totalAmount;

    private String customerNotes;

    private String shippingAddress;

    private OrderStatus status;

    private PaymentStatus paymentStatus;

    private Instant createdAt;

    public enum OrderStatus {
        OPEN
    }

    /**
     * markOrderAsPaid moves a null or UNPAID status to PAID and rejects an order that is already
     * PAID.
     */
    public enum PaymentStatus {
        UNPAID, PAID
    }
}
