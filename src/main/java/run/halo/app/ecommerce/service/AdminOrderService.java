package run.halo.app.ecommerce.service;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;

/**
 * Orders as the console sees them.
 */
public interface AdminOrderService {

    /**
     * Null query fields do not filter. The keyword matches part of the order code.
     */
    Mono<Page<AdminOrderResponse>> pageOrders(AdminOrderQuery query, Pageable pageable);

    /**
     * Errors with NotFoundException when no order has the ID.
     */
    Mono<AdminOrderResponse> getOrderById(Long orderId);

    /**
     * Marks an unpaid order as paid.
     */
    Mono<Void> markOrderAsPaid(Long orderId);
}
