/*
 * Drives the order console HTTP API with WebTestClient on the running server, signed in as admin
 * through Basic auth, over rows inserted with the shared helpers. It checks listing with filters
 * and paging, order detail with items, payment sessions, marking an order paid once, timeline
 * notes, and requesting virtual fulfillment. Alongside each success it checks the status a route
 * answers for an unknown order or bad input, and it checks that the OpenAPI document lists the
 * console operations.
 */
package run.halo.app.ecommerce.router.console;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.ecommerce.EcommerceTestSupport;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;

class OrderConsoleRouterTest extends EcommerceTestSupport {

    /**
     * The group/version segment is console.api.ecommerce.halo.run and v1alpha1.
     */
    private static final String BASE = "/apis/console.api.ecommerce.halo.run/v1alpha1/orders";

    @Autowired
    private WebTestClient webTestClient;

    @Autowired
    private PaymentSessionRepository paymentSessionRepository;

    /**
     * Built as a mutated copy, so webTestClient itself stays anonymous for the sign-in check.
     */
    private WebTestClient admin;

    @BeforeEach
    void signIn() {
        admin = webTestClient.mutate()
            .defaultHeaders(headers -> headers.setBasicAuth("admin", "admin"))
            .build();
    }

    @Test
    void requiresSignIn() {
        webTestClient.get().uri(BASE).exchange().expectStatus().isUnauthorized();
    }

    @Test
    void listsFilteredOrdersNewestFirst() {
        var first = createOrder("LIST-1", Order.PaymentStatus.UNPAID);
        var second = createOrder("LIST-2", Order.PaymentStatus.UNPAID);
        createOrder("LIST-3", Order.PaymentStatus.PAID);
        createOrder("OTHER-4", Order.PaymentStatus.UNPAID);

        admin.get().uri(BASE + "?keyword=LIST&paymentStatus=UNPAID&size=10").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.totalElements").isEqualTo(2)
            .jsonPath("$.content[0].id").isEqualTo(second.getId())
            .jsonPath("$.content[1].id").isEqualTo(first.getId());
    }

    @Test
    void getsOrderWithItems() {
        var order = createOrder("DETAIL-1", Order.PaymentStatus.UNPAID);
        addItem(order, 1, poolConfig(null));
        addItem(order, 2, poolConfig(null));

        // Items index 1 is the second item added, and its snapshot reads back shippingRequired
        // false as addItem set it. Id 0 is expected to answer 404.
        admin.get().uri(BASE + "/{id}", order.getId()).exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.orderCode").isEqualTo("DETAIL-1")
            .jsonPath("$.items.length()").isEqualTo(2)
            .jsonPath("$.items[1].productVariantSnapshot.shippingRequired").isEqualTo(false);
        admin.get().uri(BASE + "/0").exchange().expectStatus().isNotFound();
    }

    @Test
    void listsPaymentSessions() {
        // The session is saved straight to the repository, so the route is tested only on reading
        // it back.
        var order = createOrder("PAY-1", Order.PaymentStatus.UNPAID);
        var session = new PaymentSession();
        session.setOrderId(order.getId());
        session.setAmount(order.getTotalAmount());
        session.setStatus("PENDING");
        paymentSessionRepository.save(session).block();

        admin.get().uri(BASE + "/{id}/payment-sessions", order.getId()).exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.length()").isEqualTo(1)
            .jsonPath("$[0].status").isEqualTo("PENDING");
    }

    @Test
    void marksOrderAsPaidOnce() {
        var order = createOrder("PAID-1", Order.PaymentStatus.UNPAID);

        admin.post().uri(BASE + "/{id}/mark-as-paid", order.getId()).exchange()
            .expectStatus().isAccepted();
        assertThat(orderRepository.findById(order.getId()).block().getPaymentStatus())
            .isEqualTo(Order.PaymentStatus.PAID);
        admin.get().uri(BASE + "/{id}/timeline", order.getId()).exchange()
            .expectBody()
            .jsonPath("$[0].action").isEqualTo("PAYMENT_MARKED_PAID")
            .jsonPath("$[0].category").isEqualTo("PAYMENT")
            .jsonPath("$[0].statusBefore").isEqualTo("UNPAID")
            .jsonPath("$[0].statusAfter").isEqualTo("PAID")
            .jsonPath("$[0].operator").isEqualTo("admin");

        admin.post().uri(BASE + "/{id}/mark-as-paid", order.getId()).exchange()
            .expectStatus().isBadRequest();
        admin.post().uri(BASE + "/0/mark-as-paid").exchange().expectStatus().isNotFound();
    }

    @Test
    void addsNoteOnTopOfTimeline() {
        var order = createOrder("NOTE-1", Order.PaymentStatus.UNPAID);
        admin.post().uri(BASE + "/{id}/mark-as-paid", order.getId()).exchange();

        admin.post().uri(BASE + "/{id}/timeline/notes", order.getId())
            .bodyValue(Map.of("message", " Called the customer ", "payload", "{\"call\":1}"))
            .exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.action").isEqualTo("ADMIN_NOTE_ADDED")
            .jsonPath("$.category").isEqualTo("NOTE")
            .jsonPath("$.message").isEqualTo("Called the customer")
            .jsonPath("$.operator").isEqualTo("admin");
        admin.get().uri(BASE + "/{id}/timeline", order.getId()).exchange()
            .expectBody()
            .jsonPath("$.length()").isEqualTo(2)
            .jsonPath("$[0].action").isEqualTo("ADMIN_NOTE_ADDED")
            .jsonPath("$[1].action").isEqualTo("PAYMENT_MARKED_PAID");

        // A message of only a space is expected to be rejected with 400, as it is blank once
        // trimmed.
        admin.post().uri(BASE + "/{id}/timeline/notes", order.getId())
            .bodyValue(Map.of("message", " "))
            .exchange()
            .expectStatus().isBadRequest();
        admin.get().uri(BASE + "/0/timeline").exchange().expectStatus().isNotFound();
    }

    @Test
    void requestsVirtualFulfillment() {
        var order = createOrder("FULFILL-1", Order.PaymentStatus.PAID);
        var item = addItem(order, 2, poolConfig(null));
        addCdks(item.getProductVariantId(), 2);

        admin.post().uri(BASE + "/{id}/request-fulfillment", order.getId())
            .bodyValue(Map.of("method", "VIRTUAL"))
            .exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.status").isEqualTo("COMPLETED");
        admin.get().uri(BASE + "/{id}/fulfillments", order.getId()).exchange()
            .expectBody()
            .jsonPath("$.length()").isEqualTo(1)
            .jsonPath("$[0].method").isEqualTo("VIRTUAL");
        admin.get().uri(BASE + "/{id}/timeline", order.getId()).exchange()
            .expectBody()
            .jsonPath("$[0].action").isEqualTo("FULFILLMENT_REQUESTED")
            .jsonPath("$[0].category").isEqualTo("FULFILLMENT");

        admin.post().uri(BASE + "/{id}/request-fulfillment", order.getId())
            .bodyValue(Map.of())
            .exchange()
            .expectStatus().isBadRequest();
        admin.post().uri(BASE + "/0/request-fulfillment")
            .bodyValue(Map.of("method", "VIRTUAL"))
            .exchange()
            .expectStatus().isNotFound();
    }

    @Test
    void describesTheConsoleOperations() {
        admin.get().uri("/v3/api-docs").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.paths['" + BASE + "'].get.operationId").isEqualTo("listOrders")
            .jsonPath("$.paths['" + BASE + "/{id}/request-fulfillment'].post.operationId")
            .isEqualTo("requestFulfillOrder")
            .jsonPath("$.paths.length()").isEqualTo(8);
    }
}
