/*
 * Link row that joins a fulfillment to one of its order items; creation adds one per order item.
 */
package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * 履约中的一个订单项。
 */
@Data
@Table("fulfillment_items")
public class FulfillmentItem {

    @Id
    private Long id;

    private Long fulfillmentId;

    private Long orderItemId;
}
