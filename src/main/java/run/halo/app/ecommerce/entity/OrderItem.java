/*
 * Row of the order_items table for one purchased variant, with the quantity, title, image and unit
 * price as they were at order time.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * 订单项。
 */
@Data
@Table("order_items")
public class OrderItem {

    @Id
    private Long id;

    private Long orderId;

    private Long productId;

    private Long productVariantId;

    private Integer quantity;

    private String itemTitle;

    private String itemImageUrl;

    private BigDecimal unitPrice;

    /**
     * 下单时的商品规格快照，以 JSON 保存
     */
    private ProductVariantSnapshot productVariantSnapshot;

    /**
     * Stored as a JSON text column by the R2DBC converter, so adding or renaming a field changes
     * the shape of the stored JSON.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ProductVariantSnapshot {

        private Long productVariantId;

        private Boolean shippingRequired;
    }
}
