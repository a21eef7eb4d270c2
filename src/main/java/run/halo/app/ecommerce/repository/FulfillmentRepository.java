/*
 * Reactive CRUD for fulfillments, with derived queries by order and by status with nextRetryAt
 * earlier than a given instant.
 */
package run.halo.app.ecommerce.repository;

import java.time.Instant;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.Fulfillment;

public interface FulfillmentRepository extends R2dbcRepository<Fulfillment, Long> {

    Flux<Fulfillment> findAllByOrderId(Long orderId);

    Flux<Fulfillment> findAllByStatusAndNextRetryAtBefore(Fulfillment.FulfillmentStatus status,
        Instant time);
}
