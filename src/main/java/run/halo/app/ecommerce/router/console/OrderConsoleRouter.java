/*
 * Admin console HTTP endpoints for orders: paging and detail lookup, an order's fulfillments,
 * payment sessions and timeline, marking an order paid, adding a timeline note and requesting
 * fulfillment. endpoint() registers each route together with its OpenAPI description through the
 * Springdoc builder. Each handler reads the id path variable, delegates to one injected service
 * and wraps the result in a ServerResponse. POST bodies are deserialized, checked with the Spring
 * Validator and only then passed to a service. Handlers keep no state beyond the injected
 * collaborators.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.core.convert.ConversionService;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.AdminOrderTimelineResponse;
import run.halo.app.ecommerce.model.FulfillmentConsoleResponse;
import run.halo.app.ecommerce.model.FulfillmentRequest;
import run.halo.app.ecommerce.model.OrderTimelineNoteRequest;
import run.halo.app.ecommerce.model.PaymentSessionConsoleResponse;
import run.halo.app.ecommerce.service.AdminOrderService;
import run.halo.app.ecommerce.service.FulfillmentService;
import run.halo.app.ecommerce.service.OrderTimelineService;
import run.halo.app.ecommerce.service.PaymentSessionService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Lombok generates a constructor taking all six final fields, and Spring uses it to inject them
 * into this component.
 */
@Component
@AllArgsConstructor
class OrderConsoleRouter implements CustomEndpoint {

    private final AdminOrderService adminOrderService;

    private final FulfillmentService fulfillmentService;

    private final PaymentSessionService paymentSessionService;

    private final OrderTimelineService orderTimelineService;

    /**
     * Used only by the fulfillment and payment-session list handlers to turn the id path variable
     * into a Long; the other handlers call Long.valueOf.
     */
    private final ConversionService conversionService;

    /**
     * Spring Validator run on the note and fulfillment request bodies; its Errors result decides
     * whether the service is called at all.
     */
    private final Validator validator;

    @Override
    public GroupVersion groupVersion() {
        // Parsed anew on each call; the group and version it yields identify the API these routes
        // belong to.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Concrete page type used to describe the list response in the API docs
        class OrderPage extends PageImpl<AdminOrderResponse> {
            public OrderPage(List<AdminOrderResponse> content, Pageable pageable, long total) {
                super(content, pageable, total);
            }
        }
        // Shared by every operation so they appear grouped together in the generated API docs.
        final var tag = "EcommerceOrderConsole";
        // Each route pairs a handler with a lambda that only fills in its OpenAPI operation, so
        // editing that lambda changes the docs and not the behavior. Handlers read the path
        // variable by the name id, which must match the {id} segments declared here.
        return SpringdocRouteBuilder.route()
            .GET("/orders", this::pageOrders, builder -> {
                builder.operationId("listOrders")
                    .tag(tag)
                    .description("List all orders")
                    .response(responseBuilder().implementation(OrderPage.class));
                // Paging and order-query parameters are documented by helpers rather than inline;
                // they should stay in line with what pageOrders reads through
                // PageableUtils.resolvePageable and bind(AdminOrderQuery).
                PageableUtils.buildParameters(builder);
                AdminOrderQuery.buildParameters(builder);
            })
            .GET("/orders/{id}", this::getOrderDetails, builder -> builder.operationId(
                    "getOrderDetails")
                .tag(tag)
                .description("Get order details by ID")
                .parameter(parameterBuilder().in(ParameterIn.PATH)
                    .name("id")
                    .description("Order ID")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder().implementation(AdminOrderResponse.class))
            )
            .GET("/orders/{id}/fulfillments", this::listOrderFulfillments,
                builder -> builder.operationId("listOrderFulfillments")
                    .tag(tag)
                    .description("List all fulfillments for an order")
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("id")
                        .description("Order ID")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder().implementationArray(
                        FulfillmentConsoleResponse.class))
            )
            .GET("/orders/{id}/payment-sessions", this::listOrderPaymentSessions,
                builder -> builder.operationId("listOrderPaymentSessions")
                    .tag(tag)
                    .description("List all payment sessions for an order")
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("id")
                        .description("Order ID")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder().implementationArray(
                        PaymentSessionConsoleResponse.class))
            )
            .GET("/orders/{id}/timeline", this::listOrderTimeline,
                builder -> builder.operationId("listOrderTimeline")
                    .tag(tag)
                    .description("List timeline entries for an order")
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("id")
                        .description("Order ID")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder().implementationArray(
                        AdminOrderTimelineResponse.class))
            )
            .POST("/orders/{id}/mark-as-paid", this::markOrderAsPaid,
                builder -> builder.operationId("markOrderAsPaid")
                    .tag(tag)
                    .description("Mark order as paid by ID")
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("id")
                        .description("Order ID")
                        .required(true)
                        .implementation(Long.class))
            )
            .POST("/orders/{id}/timeline/notes", this::addOrderTimelineNote,
                builder -> builder.operationId("addOrderTimelineNote")
                    .tag(tag)
                    .description("Add an admin note to order timeline")
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("id")
                        .description("Order ID")
                        .required(true)
                        .implementation(Long.class))
                    .requestBody(requestBodyBuilder()
                        .implementation(OrderTimelineNoteRequest.class))
                    .response(responseBuilder().implementation(AdminOrderTimelineResponse.class))
            )
            .POST("/orders/{id}/request-fulfillment", this::requestFulfillOrder,
                builder -> builder.operationId("requestFulfillOrder")
                    .tag(tag)
                    .description("""
                        Request to fulfill order by ID. Operators need to select a fulfillment
                        method to fulfill the order.
                        """)
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("id")
                        .description("Order ID")
                        .required(true)
                        .implementation(Long.class))
                    .requestBody(requestBodyBuilder()
                        .implementation(FulfillmentRequest.class))
                    .response(responseBuilder().implementation(FulfillmentConsoleResponse.class))
            )
            .build();
    }

    /**
     * Streams the sessions straight into the body, so an order with none gets 200 with an empty
     * JSON array.
     */
    private Mono<ServerResponse> listOrderPaymentSessions(ServerRequest serverRequest) {
        // A non-numeric id makes the conversion throw before any service call is made.
        var orderId = conversionService.convert(serverRequest.pathVariable("id"), Long.class);

        Flux<PaymentSessionConsoleResponse> paymentSessions =
            paymentSessionService.listByOrderId(orderId);
        return ServerResponse.ok().body(paymentSessions, PaymentSessionConsoleResponse.class);
    }

    private Mono<ServerResponse> listOrderTimeline(ServerRequest serverRequest) {
        // Long.valueOf throws NumberFormatException for a non-numeric id, synchronously, before
        // any reactive chain is built.
        var orderId = Long.valueOf(serverRequest.pathVariable("id"));
        return ServerResponse.ok()
            .body(orderTimelineService.listByOrderId(orderId), AdminOrderTimelineResponse.class);
    }

    private Mono<ServerResponse> addOrderTimelineNote(ServerRequest serverRequest) {
        var orderId = Long.valueOf(serverRequest.pathVariable("id"));
        // An empty body skips both flatMap steps, so validation and the service call never run and
        // the returned Mono completes without a response.
        return serverRequest.bodyToMono(OrderTimelineNoteRequest.class)
            .flatMap(noteRequest -> {
                // Checks the @NotBlank and @Size rules on message; any error ends the chain with
                // RequestBodyValidationException, so addAdminNote is never reached.
                var error = validator.validateObject(noteRequest);
                if (error.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(error));
                }
                return orderTimelineService.addAdminNote(orderId, noteRequest);
            })
            .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    private Mono<ServerResponse> listOrderFulfillments(ServerRequest serverRequest) {
        var orderId = conversionService.convert(serverRequest.pathVariable("id"), Long.class);

        // An order with no fulfillments yields 200 with an empty array.
        Flux<FulfillmentConsoleResponse> fulfillments = fulfillmentService.listByOrderId(orderId);
        return ServerResponse.ok().body(fulfillments, FulfillmentConsoleResponse.class);
    }

    private Mono<ServerResponse> requestFulfillOrder(ServerRequest serverRequest) {
        var orderId = Long.valueOf(serverRequest.pathVariable("id"));
        return serverRequest.bodyToMono(FulfillmentRequest.class)
            .flatMap(fulfillmentRequest -> {
                // validate
                var error = validator.validateObject(fulfillmentRequest);
                // A failing check ends the chain here; only a valid request reaches
                // createFulfillment in the next step.
                if (error.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(error));
                }
                return Mono.just(fulfillmentRequest);
            })
            .flatMap(fulfillmentRequest ->
                fulfillmentService.createFulfillment(orderId, fulfillmentRequest))
            .flatMap(body -> ServerResponse.ok().bodyValue(body));
    }

    private Mono<ServerResponse> markOrderAsPaid(ServerRequest serverRequest) {
        var orderId = Long.valueOf(serverRequest.pathVariable("id"));
        // then() drops the service's value and waits for it to complete, so the reply is 202
        // Accepted with no body; an error from the service propagates instead of the 202.
        return adminOrderService.markOrderAsPaid(orderId)
            .then(ServerResponse.accepted().build());
    }

    private Mono<ServerResponse> getOrderDetails(ServerRequest serverRequest) {
        var orderId = Long.valueOf(serverRequest.pathVariable("id"));
        // If the service yields no order, flatMap never runs and this chain emits no
        // ServerResponse.
        return adminOrderService.getOrderById(orderId)
            .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    private Mono<ServerResponse> pageOrders(ServerRequest serverRequest) {
        // Query parameters are bound onto AdminOrderQuery first. The pageable is then resolved
        // inside the flatMap from the same exchange, with id descending passed in as the sort
        // argument.
        return serverRequest.bind(AdminOrderQuery.class)
            .flatMap(query -> {
                var pageable = PageableUtils.resolvePageable(serverRequest.exchange(),
                    Sort.by("id").descending()
                );
                return adminOrderService.pageOrders(query, pageable);
            })
            .flatMap(page -> ServerResponse.ok().bodyValue(page));
    }
}
