/*
 * Reads an order's timeline entries newest first, using id descending to break ties between
 * entries with equal creation times.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.OrderTimeline;

public interface OrderTimelineRepository extends ReactiveCrudRepository<OrderTimeline, Long> {

    Flux<OrderTimeline> findAllByOrderIdOrderByCreatedAtDescIdDesc(Long orderId);
}
