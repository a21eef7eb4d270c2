/*
 * Row of the payment_sessions table: an amount and a free-text status for one order.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * 订单的支付会话。
 */
@Data
@Table("payment_sessions")
public class PaymentSession {

    @Id
    private Long id;

    private Long orderId;

    private BigDecimal amount;

    private String status;

    private Instant createdAt;
}
