/*
 * Builder-made request payload naming a product variant and a quantity.
 */
package run.halo.app.ecommerce.delivery;

import lombok.Builder;

@Builder
public record ReplenishmentCdkBody(
    Long productVariantId,
    Integer quantity
) {
}
