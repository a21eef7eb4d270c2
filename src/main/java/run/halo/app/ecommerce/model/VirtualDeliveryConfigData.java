/*
 * Polymorphic config base: Jackson reads the existing type property and builds a CdkDeliveryConfig
 * when its value is "CDK".
 */
package run.halo.app.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * 虚拟交付配置数据，按 {@code type} 区分具体类型。
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "type")
@JsonSubTypes(@JsonSubTypes.Type(value = CdkDeliveryConfig.class, name = "CDK"))
public interface VirtualDeliveryConfigData {

    String getType();
}
