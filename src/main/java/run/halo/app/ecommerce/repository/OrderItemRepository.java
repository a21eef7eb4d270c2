/*
 * Reactive CRUD for order items, plus a derived lookup of all items of one order.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.OrderItem;

public interface OrderItemRepository extends R2dbcRepository<OrderItem, Long> {

    Flux<OrderItem> findAllByOrderId(Long orderId);
}
