/*
 * Base for integration tests that boot the whole application on a random port against a named
 * in-memory H2 database, which DB_CLOSE_DELAY=-1 keeps alive for as long as the JVM runs.
 * Subclasses get helpers that insert orders, order items with their own CDK delivery config, and
 * pooled CDKs, each blocking until the row is saved so the next step can see it. Because the
 * database outlives each test, rows from earlier tests stay and later tests must allow for them.
 * FakeProvider serves a local HTTP endpoint that remote CDK delivery and replenishment can call.
 */
package run.halo.app.ecommerce;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.repository.CdkRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.VirtualDeliveryConfigRepository;

/**
 * Runs the whole program on an in-memory database, with rows made as the rest of the shop
 * would make them.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = "spring.r2dbc.url=r2dbc:h2:mem:///ecommerce-test;DB_CLOSE_DELAY=-1")
public abstract class EcommerceTestSupport {

    /**
     * Static, so every test class in the JVM draws from one counter and gets variant ids that no
     * earlier call has used; the first id handed out is 1001.
     */
    private static final AtomicLong VARIANT_IDS = new AtomicLong(1000);

    @Autowired
    protected OrderRepository orderRepository;

    @Autowired
    protected OrderItemRepository orderItemRepository;

    @Autowired
    protected CdkRepository cdkRepository;

    @Autowired
    protected VirtualDeliveryConfigRepository virtualDeliveryConfigRepository;

    /**
     * Saves an order for customer 7 with a total of 10 and status OPEN. The row is returned from
     * save so that callers get its generated id, which they need to attach items.
     */
    protected Order createOrder(String orderCode, Order.PaymentStatus paymentStatus) {
        var order = new Order();
        order.setOrderCode(orderCode);
        order.setCustomerId(7L);
        order.setTotalAmount(BigDecimal.TEN);
        order.setStatus(Order.OrderStatus.OPEN);
        order.setPaymentStatus(paymentStatus);
        order.setCreatedAt(Instant.now());
        // block() waits for the insert, so the returned order already carries its id.
        return orderRepository.save(order).block();
    }

    /**
     * Adds an item of a new product variant, delivered as CDKs by the given config.
     */
    protected OrderItem addItem(Order order, int quantity, CdkDeliveryConfig cdkConfig) {
        // A fresh variant per item gives each item its own delivery config and its own CDK pool,
        // so stock counts of different items cannot affect each other.
        var variantId = VARIANT_IDS.incrementAndGet();
        var config = new VirtualDeliveryConfig();
        config.setProductVariantId(variantId);
        config.setDeliveryType(VirtualDeliveryConfig.DeliveryType.CDK);
        config.setIsEnabled(true);
        config.setConfig(new VirtualDeliveryConfig.Config(cdkConfig));
        // The config must be saved before the item, since fulfillment looks up delivery for the
        // item's variant.
        virtualDeliveryConfigRepository.save(config).block();
        var item = new OrderItem();
        item.setOrderId(order.getId());
        item.setProductId(1L);
        item.setProductVariantId(variantId);
        item.setQuantity(quantity);
        item.setItemTitle("Game key");
        item.setUnitPrice(BigDecimal.ONE);
        // The snapshot records shippingRequired false, which the console detail test reads back
        // through the API.
        item.setProductVariantSnapshot(OrderItem.ProductVariantSnapshot.builder()
            .productVariantId(variantId)
            .shippingRequired(false)
            .build());
        return orderItemRepository.save(item).block();
    }

    /**
     * Adds count AVAILABLE CDKs of capacity 1 to the variant's pool. The codes run from index 0
     * upward, so a count of 2 on variant 1001 gives POOL-1001-0 and POOL-1001-1.
     */
    protected void addCdks(Long productVariantId, int count) {
        for (int i = 0; i < count; i++) {
            cdkRepository.save(Cdk.builder()
                .code("POOL-" + productVariantId + "-" + i)
                .capacity(1)
                .status(Cdk.CdkStatus.AVAILABLE)
                .productVariantId(productVariantId)
                .createdAt(Instant.now())
                .build()).block();
        }
    }

    /**
     * Builds a PREDEFINED config with true as its first field and no remote server config, passing
     * replenishment through; tests pass null when the pool should not be topped up.
     */
    protected static CdkDeliveryConfig poolConfig(CdkDeliveryConfig.ReplenishmentConfig replenishment) {
        return new CdkDeliveryConfig(true, CdkDeliveryConfig.CdkGenerator.PREDEFINED, null,
            replenishment);
    }

    /**
     * A provider on 127.0.0.1 that answers every POST with the given status and body, and
     * keeps the last Authorization header and request body.
     */
    protected static class FakeProvider implements AutoCloseable {

        /**
         * AtomicReference because the server's handler thread writes these fields and the test
         * thread reads them; each request overwrites the value, so only the latest is kept.
         */
        public final AtomicReference<String> authorization = new AtomicReference<>();

        public final AtomicReference<String> requestBody = new AtomicReference<>();

        private final HttpServer server;

        public FakeProvider(int status, String responseBody) throws IOException {
            // Port 0 lets the operating system choose a free port, which url() reads back; a
            // backlog of 0 means the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // The root context catches every path and every method, so the /cdks path in url()
            // reaches this handler.
            server.createContext("/", exchange -> {
                authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
                requestBody.set(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
                var bytes = responseBody.getBytes(StandardCharsets.UTF_8);
                // The content length has to be sent before any of the body is written.
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }

        /**
         * The port is read from the bound address, so the URL is valid only after the constructor
         * has started the server.
         */
        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/cdks";
        }

        @Override
        public void close() {
            // A delay of 0 stops the server at once without waiting for exchanges still open.
            server.stop(0);
        }
    }
}
