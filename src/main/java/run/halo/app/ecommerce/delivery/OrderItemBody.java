/*
 * Carries the order item fields sent to a remote CDK server. The from method copies each of them
 * from an OrderItem, snapshot included, while the test service fills one with fixed values.
 */
package run.halo.app.ecommerce.delivery;

import lombok.Builder;

import run.halo.app.ecommerce.entity.OrderItem;

@Builder
public record OrderItemBody(Long id,
                            Long orderId,
                            Long productId,
                            Integer quantity,
                            String itemTitle,
                            String itemImageUrl,
                            OrderItem.ProductVariantSnapshot productVariantSnapshot) {
    public static OrderItemBody from(OrderItem orderItem) {
        return OrderItemBody.builder()
            .id(orderItem.getId())
            .orderId(orderItem.getOrderId())
            .productId(orderItem.getProductId())
            .quantity(orderItem.getQuantity())
            .itemTitle(orderItem.getItemTitle())
            .itemImageUrl(orderItem.getItemImageUrl())
            .productVariantSnapshot(orderItem.getProductVariantSnapshot())
            .build();
    }
}
