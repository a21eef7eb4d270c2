/*
 * Carries the CDK delivery settings for a virtual product: an enable flag, a choice between a
 * predefined code pool and a remote endpoint, that endpoint's url and token, and restocking limits
 * with their own url and token.
 */
package run.halo.app.ecommerce.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 虚拟商品 CDK 配置
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class CdkDeliveryConfig implements VirtualDeliveryConfigData {

    /**
     * 是否启用 CDK 交付
     */
    private Boolean isEnabled;

    /**
     * 数据来源：预定义 or 远程接口
     */
    private CdkGenerator generator;

    /**
     * 远程接口配置
     */
    private RemoteServerConfig remoteServerConfig;

    /**
     * 补货相关配置
     */
    private ReplenishmentConfig replenishmentConfig;

    @Override
    public String getType() {
        // Constant tag that marks this kind of VirtualDeliveryConfigData.
        return "CDK";
    }

    public enum CdkGenerator {
        PREDEFINED, REMOTE,
    }

    public record RemoteServerConfig(
        String url,
        String token
    ) {
    }

    public record ReplenishmentConfig(
        Integer lowStockThreshold,
        Integer quantityPerFetch,
        String url,
        String token
    ) {
    }
}
