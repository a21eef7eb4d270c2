/*
 * Console view of a payment session with its id, order, amount, status and creation time.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;

import run.halo.app.ecommerce.entity.PaymentSession;

/**
 * 后台支付会话响应 DTO。
 */
@Schema(description = "管理员支付会话响应")
public record PaymentSessionConsoleResponse(
    Long id,
    Long orderId,
    BigDecimal amount,
    String status,
    Instant createdAt
) {
    /**
     * Copies the five getters in component order; a new PaymentSession column needs a new
     * component here too.
     */
    public static PaymentSessionConsoleResponse from(PaymentSession session) {
        return new PaymentSessionConsoleResponse(session.getId(), session.getOrderId(),
            session.getAmount(), session.getStatus(), session.getCreatedAt());
    }
}
