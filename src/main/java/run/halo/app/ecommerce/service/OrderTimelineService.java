package run.halo.app.ecommerce.service;

import java.util.List;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.model.AdminOrderTimelineResponse;
import run.halo.app.ecommerce.model.OrderTimelineNoteRequest;

/**
 * Records and lists the timeline of an order.
 */
public interface OrderTimelineService {

    /**
     * Lists the timeline entries of an order, newest first.
     */
    Flux<AdminOrderTimelineResponse> listByOrderId(Long orderId);

    /**
     * Adds a console note to the order's timeline.
     */
    Mono<AdminOrderTimelineResponse> addAdminNote(Long orderId, OrderTimelineNoteRequest request);

    /**
     * Takes the already loaded items along with the order.
     */
    Mono<Void> recordOrderCreated(Order order, List<OrderItem> items);

    /**
     * Records a timeline event; the operator defaults to the signed-in user, else the system.
     */
    Mono<Void> recordEvent(Long orderId, String action, String category,
        @Nullable String statusBefore, @Nullable String statusAfter, String message,
        @Nullable Object payload, @Nullable String operator);
}
