/*
 * Creates and lists fulfillments for an order. Creation first checks that the order exists, then
 * saves a PENDING fulfillment and links every order item to it. Next it records a FULFILLMENT
 * timeline event whose payload holds the fulfillment id and method, and for a virtual fulfillment
 * it runs the processor and reloads the row. Each step waits for the previous one to finish.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.entity.OrderTimelineActions;
import run.halo.app.ecommerce.entity.OrderTimelineCategories;
import run.halo.app.ecommerce.fulfillment.VirtualFulfillmentProcessor;
import run.halo.app.ecommerce.model.FulfillmentConsoleResponse;
import run.halo.app.ecommerce.model.FulfillmentRequest;
import run.halo.app.ecommerce.repository.FulfillmentItemRepository;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.service.FulfillmentService;
import run.halo.app.ecommerce.service.OrderTimelineService;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class FulfillmentServiceImpl implements FulfillmentService {

    private final FulfillmentRepository fulfillmentRepository;

    private final FulfillmentItemRepository fulfillmentItemRepository;

    private final OrderRepository orderRepository;

    private final OrderItemRepository orderItemRepository;

    private final OrderTimelineService orderTimelineService;

    private final VirtualFulfillmentProcessor virtualFulfillmentProcessor;

    @Override
    public Flux<FulfillmentConsoleResponse> listByOrderId(Long orderId) {
        // There is no order existence check here, so an unknown order id yields an empty list.
        return fulfillmentRepository.findAllByOrderId(orderId)
            .map(FulfillmentConsoleResponse::from);
    }

    @Override
    public Mono<FulfillmentConsoleResponse> createFulfillment(Long orderId,
        FulfillmentRequest request) {
        // Timestamps are taken when the method is called, not when the returned Mono is
        // subscribed. retryCount starts at 0 for the retry task.
        var now = Instant.now();
        var fulfillment = new Fulfillment();
        fulfillment.setOrderId(orderId);
        fulfillment.setMethod(request.method());
        fulfillment.setStatus(Fulfillment.FulfillmentStatus.PENDING);
        fulfillment.setRetryCount(0);
        fulfillment.setCreatedAt(now);
        fulfillment.setUpdatedAt(now);
        // then subscribes to the save only after the lookup succeeds, so a missing order stores
        // nothing and fails with NotFoundException.
        return orderRepository.findById(orderId)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.order.notFound", new Object[] {orderId},
                "Order not found")))
            .then(fulfillmentRepository.save(fulfillment))
            .delayUntil(saved -> orderItemRepository.findAllByOrderId(orderId)
                .concatMap(orderItem -> {
                    var item = new FulfillmentItem();
                    item.setFulfillmentId(saved.getId());
                    item.setOrderItemId(orderItem.getId());
                    return fulfillmentItemRepository.save(item);
                }))
            .delayUntil(saved -> orderTimelineService.recordEvent(orderId,
                OrderTimelineActions.FULFILLMENT_REQUESTED,
                OrderTimelineCategories.FULFILLMENT,
                null,
                saved.getStatus().name(),
                "Fulfillment requested",
                Map.of("fulfillmentId", saved.getId(), "method", saved.getMethod()),
                null))
            .flatMap(saved -> {
                // Only VIRTUAL exists in FulfillmentMethod, so as the enum stands every request
                // goes through the processor. Any other method would return the saved row
                // unchanged.
                if (!Fulfillment.FulfillmentMethod.VIRTUAL.equals(saved.getMethod())) {
                    return Mono.just(saved);
                }
                // The row is read again after processing so the response shows whatever status,
                // retry or timestamp changes processing stored.
                return virtualFulfillmentProcessor.processFulfillment(saved.getId())
                    .then(fulfillmentRepository.findById(saved.getId()));
            })
            .map(FulfillmentConsoleResponse::from);
    }
}
