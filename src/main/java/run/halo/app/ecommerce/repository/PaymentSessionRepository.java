/*
 * Reactive CRUD for payment sessions, plus a derived lookup of all sessions of one order.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.PaymentSession;

public interface PaymentSessionRepository extends R2dbcRepository<PaymentSession, Long> {

    Flux<PaymentSession> findAllByOrderId(Long orderId);
}
