/*
 * Console view of an order: the order's columns copied field by field, plus its list of order item
 * entities.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;

/**
 * 后台订单响应 DTO。
 */
@Schema(description = "管理员订单响应")
public record AdminOrderResponse(
    Long id,
    String orderCode,
    Long salesChannelId,
    Long customerId,
    BigDecimal totalAmount,
    String customerNotes,
    String shippingAddress,
    Order.OrderStatus status,
    Order.PaymentStatus paymentStatus,
    Instant createdAt,
    List<OrderItem> items
) {
    /**
     * Copies each order getter into the component of the same name. The items pass through as
     * given, so the caller decides which items belong to the order.
     */
    public static AdminOrderResponse from(Order order, List<OrderItem> items) {
        return new AdminOrderResponse(order.getId(), order.getOrderCode(),
            order.getSalesChannelId(), order.getCustomerId(), order.getTotalAmount(),
            order.getCustomerNotes(), order.getShippingAddress(), order.getStatus(),
            order.getPaymentStatus(), order.getCreatedAt(), items);
    }
}
