/*
 * Drives virtual CDK fulfillment end to end. Orders are built with the shared helpers and
 * fulfilled through FulfillmentService, and each outcome is read back from the stored fulfillment,
 * its history actions and the CDK rows bound to the order item. The cases cover pool allocation, a
 * short pool failing with a scheduled retry, replenishment from a provider, delivery from a remote
 * provider, bad remote answers, the retry task's limit, the provider test call, and order timeline
 * entries. Remote cases start a FakeProvider and check the Authorization header and JSON body it
 * received.
 */
package run.halo.app.ecommerce.fulfillment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.server.ServerWebInputException;

import run.halo.app.ecommerce.EcommerceTestSupport;
import run.halo.app.ecommerce.delivery.CdkRemoteTestService;
import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.Fulfillment.FulfillmentStatus;
import run.halo.app.ecommerce.entity.FulfillmentHistory;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.OrderTimeline;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.model.CdkDeliveryConfig.CdkGenerator;
import run.halo.app.ecommerce.model.CdkDeliveryConfig.RemoteServerConfig;
import run.halo.app.ecommerce.model.CdkDeliveryConfig.ReplenishmentConfig;
import run.halo.app.ecommerce.model.FulfillmentRequest;
import run.halo.app.ecommerce.repository.FulfillmentHistoryRepository;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderTimelineRepository;
import run.halo.app.ecommerce.service.FulfillmentService;
import run.halo.app.ecommerce.service.OrderTimelineService;

class VirtualFulfillmentProcessorTest extends EcommerceTestSupport {

    /**
     * An answer with two CDKs of capacity 1. %1$s fills both slots with the same tag, so
     * formatted("rep") gives R-rep-1 and R-rep-2, and each test can recognise its own codes in the
     * shared database.
     */
    private static final String TWO_CDKS = """
        [{"code":"R-%1$s-1","secret":"s1","capacity":1},{"code":"R-%1$s-2","capacity":1}]""";

    @Autowired
    private FulfillmentService fulfillmentService;

    @Autowired
    private FulfillmentRepository fulfillmentRepository;

    @Autowired
    private FulfillmentHistoryRepository fulfillmentHistoryRepository;

    @Autowired
    private FulfillmentRetryTask fulfillmentRetryTask;

    @Autowired
    private CdkRemoteTestService cdkRemoteTestService;

    @Autowired
    private OrderTimelineService orderTimelineService;

    @Autowired
    private OrderTimelineRepository orderTimelineRepository;

    /**
     * Reloads the fulfillment after creating it, so the assertions see the stored status, retry
     * fields and failure message rather than only the response.
     */
    private Fulfillment fulfill(Order order) {
        var response = fulfillmentService.createFulfillment(order.getId(),
            new FulfillmentRequest(Fulfillment.FulfillmentMethod.VIRTUAL)).block();
        return fulfillmentRepository.findById(response.id()).block();
    }

    /**
     * Scans every history row and keeps this fulfillment's actions in the order findAll yields
     * them; the containsExactly checks below depend on that order.
     */
    private List<String> historyActions(Fulfillment fulfillment) {
        return fulfillmentHistoryRepository.findAll()
            .filter(history -> fulfillment.getId().equals(history.getFulfillmentId()))
            .map(FulfillmentHistory::getAction)
            .collectList().block();
    }

    /**
     * The CDKs bound to one order item, which is how each test tells what was delivered.
     */
    private List<Cdk> cdksOf(OrderItem item) {
        return cdkRepository.findByOrderItemId(item.getId()).collectList().block();
    }

    @Test
    void deliversEveryItemFromThePool() {
        var order = createOrder("POOL-1", Order.PaymentStatus.PAID);
        var one = addItem(order, 1, poolConfig(null));
        var two = addItem(order, 2, poolConfig(null));
        addCdks(one.getProductVariantId(), 1);
        addCdks(two.getProductVariantId(), 3);

        var fulfillment = fulfill(order);

        assertThat(fulfillment.getStatus()).isEqualTo(FulfillmentStatus.COMPLETED);
        assertThat(historyActions(fulfillment)).containsExactly("AUTO_ATTEMPT", "DELIVERED");
        assertThat(cdksOf(one)).hasSize(1);
        assertThat(cdksOf(two)).hasSize(2).allSatisfy(cdk -> {
            assertThat(cdk.getStatus()).isEqualTo(Cdk.CdkStatus.SOLD);
            assertThat(cdk.getOrderId()).isEqualTo(order.getId());
            assertThat(cdk.getSoldAt()).isNotNull();
        });
        assertThat(cdkRepository.countByProductVariantIdAndStatus(two.getProductVariantId(),
            Cdk.CdkStatus.AVAILABLE).block()).isEqualTo(1);
    }

    @Test
    void failsWithRetryWhenThePoolIsShort() {
        var order = createOrder("POOL-2", Order.PaymentStatus.PAID);
        var item = addItem(order, 2, poolConfig(null));
        addCdks(item.getProductVariantId(), 1);

        var fulfillment = fulfill(order);

        assertThat(fulfillment.getStatus()).isEqualTo(FulfillmentStatus.FAILED);
        assertThat(fulfillment.getRetryCount()).isEqualTo(1);
        assertThat(fulfillment.getNextRetryAt()).isAfter(Instant.now());
        assertThat(fulfillment.getFailureMessage()).contains("Not enough CDK capacity");
        assertThat(historyActions(fulfillment)).containsExactly("AUTO_ATTEMPT", "FAILED");
        assertThat(cdksOf(item)).isEmpty();
    }

    @Test
    void replenishesAShortPoolBeforeAllocating() throws Exception {
        try (var provider = new FakeProvider(200, TWO_CDKS.formatted("rep"))) {
            var order = createOrder("POOL-3", Order.PaymentStatus.PAID);
            var item = addItem(order, 2, poolConfig(
                new ReplenishmentConfig(null, null, provider.url(), "rep-token")));

            var fulfillment = fulfill(order);

            assertThat(fulfillment.getStatus()).isEqualTo(FulfillmentStatus.COMPLETED);
            assertThat(provider.authorization.get()).isEqualTo("Bearer rep-token");
            assertThat(provider.requestBody.get()).contains("\"quantity\":2");
            assertThat(cdksOf(item)).extracting(Cdk::getCode)
                .containsExactlyInAnyOrder("R-rep-1", "R-rep-2");
        }
    }

    @Test
    void replenishesWhenStockFallsBelowThreshold() throws Exception {
        try (var provider = new FakeProvider(200, TWO_CDKS.formatted("low"))) {
            var order = createOrder("POOL-4", Order.PaymentStatus.PAID);
            var item = addItem(order, 1, poolConfig(
                new ReplenishmentConfig(2, 2, provider.url(), null)));
            addCdks(item.getProductVariantId(), 2);

            var fulfillment = fulfill(order);

            assertThat(fulfillment.getStatus()).isEqualTo(FulfillmentStatus.COMPLETED);
            assertThat(cdksOf(item)).extracting(Cdk::getCode).doesNotContain("R-low-1");
            // 3 is one pooled CDK left after delivering one of the two, plus the two replenished
            // ones.
            assertThat(cdkRepository.countByProductVariantIdAndStatus(
                item.getProductVariantId(), Cdk.CdkStatus.AVAILABLE).block()).isEqualTo(3);
        }
    }

    @Test
    void deliversFromARemoteProvider() throws Exception {
        try (var provider = new FakeProvider(200, TWO_CDKS.formatted("remote"))) {
            var order = createOrder("REMOTE-1", Order.PaymentStatus.PAID);
            var item = addItem(order, 2, remoteConfig(provider.url(), "remote-token"));

            var fulfillment = fulfill(order);

            assertThat(fulfillment.getStatus()).isEqualTo(FulfillmentStatus.COMPLETED);
            assertThat(provider.authorization.get()).isEqualTo("Bearer remote-token");
            assertThat(provider.requestBody.get())
                .contains("\"id\":" + item.getId(), "\"quantity\":2", "\"dryRun\":false");
            assertThat(cdksOf(item)).hasSize(2).allSatisfy(cdk -> {
                assertThat(cdk.getStatus()).isEqualTo(Cdk.CdkStatus.SOLD);
                assertThat(cdk.getProductVariantId()).isEqualTo(item.getProductVariantId());
            });
        }
    }

    @Test
    void failsOnABadRemoteAnswer() throws Exception {
        for (var answer : List.of(new Object[] {200, "[{\"code\":\"ONLY-ONE\"}]"},
            new Object[] {500, "down"}, new Object[] {200, "not json"})) {
            try (var provider = new FakeProvider((int) answer[0], (String) answer[1])) {
                var order = createOrder("REMOTE-2", Order.PaymentStatus.PAID);
                var item = addItem(order, 2, remoteConfig(provider.url(), null));

                var fulfillment = fulfill(order);

                assertThat(fulfillment.getStatus()).isEqualTo(FulfillmentStatus.FAILED);
                assertThat(fulfillment.getFailureMessage()).isNotBlank();
                assertThat(cdksOf(item)).isEmpty();
            }
        }
    }

    @Test
    void retriesDueFailuresUntilRetriesAreUsed() {
        var order = createOrder("RETRY-1", Order.PaymentStatus.PAID);
        var item = addItem(order, 1, poolConfig(null));
        var recovering = fulfill(order);
        var exhausted = fulfill(order);
        recovering.setNextRetryAt(Instant.now().minusSeconds(1));
        fulfillmentRepository.save(recovering).block();
        exhausted.setRetryCount(2);
        exhausted.setNextRetryAt(Instant.now().minusSeconds(1));
        fulfillmentRepository.save(exhausted).block();

        fulfillmentRetryTask.retryDueFulfillments().block();

        // Both failed again, the pool being empty.
        assertThat(fulfillmentRepository.findById(recovering.getId()).block().getRetryCount())
            .isEqualTo(2);
        // Going from 2 to 3 leaves nextRetryAt null, so a count of 3 ends retrying, while a count
        // of 2 stays scheduled.
        var failed = fulfillmentRepository.findById(exhausted.getId()).block();
        assertThat(failed.getRetryCount()).isEqualTo(3);
        assertThat(failed.getNextRetryAt()).isNull();

        // Once stock is added and the first fulfillment is made due again, the next run completes
        // it; the exhausted one is not picked up, so its count stays 3.
        addCdks(item.getProductVariantId(), 2);
        var due = fulfillmentRepository.findById(recovering.getId()).block();
        due.setNextRetryAt(Instant.now().minusSeconds(1));
        fulfillmentRepository.save(due).block();
        fulfillmentRetryTask.retryDueFulfillments().block();

        assertThat(fulfillmentRepository.findById(recovering.getId()).block().getStatus())
            .isEqualTo(FulfillmentStatus.COMPLETED);
        assertThat(fulfillmentRepository.findById(exhausted.getId()).block().getRetryCount())
            .isEqualTo(3);
    }

    @Test
    void testsARemoteProvider() throws Exception {
        try (var provider = new FakeProvider(200, TWO_CDKS.formatted("test"))) {
            var response = cdkRemoteTestService.test(remoteConfig(provider.url(), "t")).block();

            assertThat(response.statusCode()).isEqualTo(200);
            assertThat(response.responseItems()).hasSize(2);
            assertThat(response.totalCapacity()).isEqualTo(2);
            assertThat(response.matchesExpectation()).isTrue();
            assertThat(provider.requestBody.get()).contains("\"dryRun\":true");
        }
        try (var provider = new FakeProvider(200, "[]")) {
            var response = cdkRemoteTestService.test(remoteConfig(provider.url(), null)).block();

            assertThat(response.matchesExpectation()).isFalse();
            assertThat(response.validationErrors()).isNotEmpty();
        }
        assertThatThrownBy(() -> cdkRemoteTestService.test(poolConfig(null)))
            .isInstanceOf(ServerWebInputException.class);
    }

    @Test
    void recordsTimelineEvents() {
        var order = createOrder("CREATED-1", Order.PaymentStatus.UNPAID);
        var item = addItem(order, 3, poolConfig(null));

        orderTimelineService.recordOrderCreated(order, List.of(item)).block();
        orderTimelineService.recordEvent(order.getId(), "ORDER_ARCHIVED", "ORDER", "OPEN",
            null, "Archived", java.util.Map.of("at", Instant.EPOCH), null).block();

        var entries = orderTimelineRepository
            .findAllByOrderIdOrderByCreatedAtDescIdDesc(order.getId()).collectList().block();
        assertThat(entries).extracting(OrderTimeline::getAction)
            .containsExactly("ORDER_ARCHIVED", "ORDER_CREATED");
        // SYSTEM is expected for the event recorded with null as its last argument, and CUSTOMER:7
        // for the creation event, 7 being the customer id that createOrder sets.
        assertThat(entries.get(0).getOperator()).isEqualTo("SYSTEM");
        assertThat(entries.get(0).getPayload()).isEqualTo("{\"at\":\"1970-01-01T00:00:00Z\"}");
        assertThat(entries.get(1).getOperator()).isEqualTo("CUSTOMER:7");
        // itemCount 1 counts the order's items, while quantity 3 is the units of that single item.
        assertThat(entries.get(1).getPayload())
            .contains("\"orderCode\":\"CREATED-1\"", "\"itemCount\":1", "\"quantity\":3");
    }

    /**
     * A REMOTE config with no replenishment, pointed at the given provider URL and token.
     */
    private static CdkDeliveryConfig remoteConfig(String url, String token) {
        return new CdkDeliveryConfig(true, CdkGenerator.REMOTE,
            new RemoteServerConfig(url, token), null);
    }
}
