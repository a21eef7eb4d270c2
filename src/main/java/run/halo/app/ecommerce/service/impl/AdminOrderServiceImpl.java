/*
 * Console order service built on two repositories and the timeline service. Listing and single
 * lookups both load an order's items through toResponse, with one query per order. A missing order
 * becomes a NotFoundException carrying a message code and the order id. Marking an order as paid
 * saves the new payment status and then records a PAYMENT timeline event, all inside one
 * transaction.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderTimelineActions;
import run.halo.app.ecommerce.entity.OrderTimelineCategories;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.service.AdminOrderService;
import run.halo.app.ecommerce.service.OrderTimelineService;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class AdminOrderServiceImpl implements AdminOrderService {

    private final OrderRepository orderRepository;

    private final OrderItemRepository orderItemRepository;

    private final OrderTimelineService orderTimelineService;

    @Override
    public Mono<Page<AdminOrderResponse>> pageOrders(AdminOrderQuery query, Pageable pageable) {
        // Uses query by example: the probe holds only the two filters, and the default matcher
        // ignores null properties, so an empty query lists all orders. For example, keyword "A12"
        // with PAID matches only paid orders whose code contains "A12".
        var probe = new Order();
        probe.setOrderCode(query.keyword());
        probe.setPaymentStatus(query.paymentStatus());
        var example = Example.of(probe, ExampleMatcher.matching()
            .withMatcher("orderCode", ExampleMatcher.GenericPropertyMatcher::contains));
        // Items are loaded per order with concatMap so the page keeps its order. A new page is
        // then built from the original pageable and the total count.
        return orderRepository.findBy(example, fluentQuery -> fluentQuery.page(pageable))
            .flatMap(page -> Flux.fromIterable(page.getContent())
                .concatMap(this::toResponse)
                .collectList()
                .map(content -> new PageImpl<>(content, pageable, page.getTotalElements())));
    }

    @Override
    public Mono<AdminOrderResponse> getOrderById(Long orderId) {
        return findOrder(orderId).flatMap(this::toResponse);
    }

    @Override
    @Transactional
    public Mono<Void> markOrderAsPaid(Long orderId) {
        return findOrder(orderId)
            .flatMap(order -> {
                var statusBefore = order.getPaymentStatus();
                // A repeat call is rejected with a 400 input error instead of writing a second
                // timeline entry; a null status counts as unpaid.
                if (Order.PaymentStatus.PAID.equals(statusBefore)) {
                    return Mono.error(new ServerWebInputException("Order is already paid"));
                }
                order.setPaymentStatus(Order.PaymentStatus.PAID);
                // The event is recorded only after the save completes. statusBefore may be null,
                // and the null operator lets the timeline service choose one.
                return orderRepository.save(order)
                    .then(orderTimelineService.recordEvent(orderId,
                        OrderTimelineActions.PAYMENT_MARKED_PAID,
                        OrderTimelineCategories.PAYMENT,
                        statusBefore != null ? statusBefore.name() : null,
                        Order.PaymentStatus.PAID.name(),
                        "Order marked as paid", null, null));
            });
    }

    private Mono<Order> findOrder(Long orderId) {
        return orderRepository.findById(orderId)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.order.notFound", new Object[] {orderId},
                "Order not found")));
    }

    private Mono<AdminOrderResponse> toResponse(Order order) {
        return orderItemRepository.findAllByOrderId(order.getId())
            .collectList()
            .map(items -> AdminOrderResponse.from(order, items));
    }
}
