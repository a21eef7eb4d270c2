/*
 * Row of the virtual_delivery_configs table that enables a delivery type for a product variant.
 * The type-specific settings are kept as a JSON column.
 */
package run.halo.app.ecommerce.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Data;
import lombok.Getter;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;

/**
 * 商品规格的虚拟交付配置。
 */
@Data
@Table("virtual_delivery_configs")
public class VirtualDeliveryConfig {

    @Id
    private Long id;

    private Long productVariantId;

    private DeliveryType deliveryType;

    private Boolean isEnabled;

    /**
     * 交付配置，以 JSON 保存
     */
    private Config config;

    public enum DeliveryType {
        CDK
    }

    /**
     * 交付配置列：JSON 即配置数据本身。
     */
    @Getter
    public static class Config {

        @JsonValue
        private final VirtualDeliveryConfigData data;

        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        public Config(VirtualDeliveryConfigData data) {
            this.data = data;
        }
    }
}
