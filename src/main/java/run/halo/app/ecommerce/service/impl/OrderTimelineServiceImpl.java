/*
 * Records and reads the audit timeline of an order. Writers call recordEvent, or
 * recordOrderCreated, which first builds a structured payload; admins list entries and add notes.
 * Every write goes through recordTimeline, which resolves the operator, serializes the payload,
 * stamps the current time and saves one OrderTimeline row. Listing and adding a note first look up
 * the order and fail with NotFoundException when it does not exist.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.config.ConverterHelper;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.OrderTimeline;
import run.halo.app.ecommerce.entity.OrderTimelineActions;
import run.halo.app.ecommerce.entity.OrderTimelineCategories;
import run.halo.app.ecommerce.model.AdminOrderTimelineResponse;
import run.halo.app.ecommerce.model.OrderTimelineNoteRequest;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.OrderTimelineRepository;
import run.halo.app.ecommerce.service.OrderTimelineService;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class OrderTimelineServiceImpl implements OrderTimelineService {

    /**
     * Operator name stored when no operator is passed and the current-user lookup fails with an
     * error.
     */
    static final String SYSTEM_OPERATOR = "SYSTEM";

    private final OrderTimelineRepository orderTimelineRepository;

    private final OrderRepository orderRepository;

    @Override
    public Flux<AdminOrderTimelineResponse> listByOrderId(Long orderId) {
        // The order lookup comes first so that an unknown id raises NotFoundException instead of
        // returning an empty stream. Entries come newest first, and id descending breaks ties
        // between entries with the same timestamp.
        return orderRepository.findById(orderId)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.order.notFound", new Object[] {orderId}, "Order not found")))
            .flatMapMany(order -> orderTimelineRepository
                .findAllByOrderIdOrderByCreatedAtDescIdDesc(order.getId())
                .map(AdminOrderTimelineResponse::from));
    }

    @Override
    public Mono<AdminOrderTimelineResponse> addAdminNote(Long orderId, OrderTimelineNoteRequest request) {
        // The note's arguments, including the trimmed message, are evaluated while the chain is
        // built. The save itself runs only after the order lookup completes without error. A null
        // operator makes the entry use the current user.
        return orderRepository.findById(orderId)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.order.notFound", new Object[] {orderId}, "Order not found")))
            .then(recordTimeline(
                orderId,
                OrderTimelineActions.ADMIN_NOTE_ADDED,
                OrderTimelineCategories.NOTE,
                null,
                null,
                request.message().trim(),
                request.payload(),
                null
            ))
            .map(AdminOrderTimelineResponse::from);
    }

    @Override
    public Mono<Void> recordOrderCreated(Order order, List<OrderItem> items) {
        // LinkedHashMap keeps insertion order, so the keys of the serialized payload follow the
        // order of these put calls.
        var payload = new LinkedHashMap<String, Object>();
        payload.put("orderCode", order.getOrderCode());
        payload.put("salesChannelId", order.getSalesChannelId());
        payload.put("customerId", order.getCustomerId());
        payload.put("totalAmount", order.getTotalAmount());
        payload.put("itemCount", items.size());
        // Each item becomes its own ordered map. The title key is left out when the item title is
        // blank or null.
        payload.put("items", items.stream().map(item -> {
            var itemPayload = new LinkedHashMap<String, Object>();
            itemPayload.put("orderItemId", item.getId());
            itemPayload.put("productId", item.getProductId());
            itemPayload.put("productVariantId", item.getProductVariantId());
            if (StringUtils.hasText(item.getItemTitle())) {
                itemPayload.put("title", item.getItemTitle());
            }
            itemPayload.put("quantity", item.getQuantity());
            itemPayload.put("unitPrice", item.getUnitPrice());
            return itemPayload;
        }).toList());
        if (StringUtils.hasText(order.getCustomerNotes())) {
            payload.put("customerNotes", order.getCustomerNotes());
        }
        // Derived from whether an address is present: a null shipping address gives false.
        payload.put("shippingRequired", order.getShippingAddress() != null);

        // There is no status before creation, so statusBefore is null. For customer 42 the
        // operator is "CUSTOMER:42". This has text, so resolveOperator keeps it instead of looking
        // up the current user.
        return recordEvent(
            order.getId(),
            OrderTimelineActions.ORDER_CREATED,
            OrderTimelineCategories.ORDER,
            null,
            Order.OrderStatus.OPEN.name(),
            "Order created",
            payload,
            "CUSTOMER:" + order.getCustomerId()
        );
    }

    @Override
    public Mono<Void> recordEvent(
        Long orderId,
        String action,
        String category,
        @Nullable String statusBefore,
        @Nullable String statusAfter,
        String message,
        @Nullable Object payload,
        @Nullable String operator
    ) {
        // Drops the saved entity, so callers only learn whether the write completed or failed.
        return recordTimeline(orderId, action, category, statusBefore, statusAfter, message, payload, operator)
            .then();
    }

    private Mono<OrderTimeline> recordTimeline(
        Long orderId,
        String action,
        String category,
        @Nullable String statusBefore,
        @Nullable String statusAfter,
        String message,
        @Nullable Object payload,
        @Nullable String operator
    ) {
        // The timestamp is taken when the operator has been resolved, right before the save. If
        // the operator Mono completes empty, nothing is saved and the result is empty.
        return resolveOperator(operator)
            .flatMap(resolvedOperator -> orderTimelineRepository.save(OrderTimeline.builder()
                .orderId(orderId)
                .action(action)
                .category(category)
                .statusBefore(statusBefore)
                .statusAfter(statusAfter)
                .message(message)
                .payload(serializePayload(payload))
                .operator(resolvedOperator)
                .createdAt(Instant.now())
                .build()));
    }

    // Falls back to the current user, or to the system operator when that lookup fails.
    private Mono<String> resolveOperator(@Nullable String operator) {
        // Any non-blank operator is used exactly as given. Null or blank falls through to the
        // current username.
        if (StringUtils.hasText(operator)) {
            return Mono.just(operator);
        }
        return SecurityUtils.currentUsername()
            .onErrorReturn(SYSTEM_OPERATOR);
    }

    private @Nullable String serializePayload(@Nullable Object payload) {
        // A null payload leaves the column null.
        if (payload == null) {
            return null;
        }
        // Strings are stored as given, without JSON conversion. A blank string is stored as null.
        if (payload instanceof String stringPayload) {
            return StringUtils.hasText(stringPayload) ? stringPayload : null;
        }
        // All other payloads, such as the maps built in recordOrderCreated, are converted to JSON
        // text.
        return ConverterHelper.convertToJson(payload);
    }
}
