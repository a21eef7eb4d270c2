CREATE TABLE IF NOT EXISTS orders (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_code VARCHAR(64) NOT NULL,
    sales_channel_id BIGINT,
    customer_id BIGINT,
    total_amount DECIMAL(19, 2),
    customer_notes VARCHAR(1000),
    shipping_address VARCHAR(1000),
    status VARCHAR(32),
    payment_status VARCHAR(32),
    created_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS order_items (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_id BIGINT NOT NULL,
    product_id BIGINT,
    product_variant_id BIGINT,
    quantity INT,
    item_title VARCHAR(255),
    item_image_url VARCHAR(1000),
    unit_price DECIMAL(19, 2),
    product_variant_snapshot VARCHAR
);

CREATE TABLE IF NOT EXISTS order_timelines (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_id BIGINT NOT NULL,
    action VARCHAR(64),
    category VARCHAR(32),
    status_before VARCHAR(32),
    status_after VARCHAR(32),
    message VARCHAR(1000),
    payload CLOB,
    operator VARCHAR(255),
    created_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS payment_sessions (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_id BIGINT NOT NULL,
    amount DECIMAL(19, 2),
    status VARCHAR(32),
    created_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS fulfillments (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_id BIGINT NOT NULL,
    method VARCHAR(32),
    status VARCHAR(32),
    retry_count INT,
    next_retry_at TIMESTAMP WITH TIME ZONE,
    failure_message VARCHAR(4000),
    processed_at TIMESTAMP WITH TIME ZONE,
    completed_at TIMESTAMP WITH TIME ZONE,
    created_at TIMESTAMP WITH TIME ZONE,
    updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS fulfillment_items (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    fulfillment_id BIGINT NOT NULL,
    order_item_id BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS fulfillment_histories (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    fulfillment_id BIGINT NOT NULL,
    action VARCHAR(64),
    status_before VARCHAR(32),
    status_after VARCHAR(32),
    message VARCHAR(4000),
    operator VARCHAR(255),
    created_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS virtual_delivery_configs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_variant_id BIGINT NOT NULL,
    delivery_type VARCHAR(32),
    is_enabled BOOLEAN,
    config VARCHAR
);

CREATE TABLE IF NOT EXISTS cdks (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    code VARCHAR(255) NOT NULL,
    secret VARCHAR(255),
    capacity INT,
    status VARCHAR(32),
    product_variant_id BIGINT,
    order_item_id BIGINT,
    order_id BIGINT,
    sold_at TIMESTAMP WITH TIME ZONE,
    expire_at TIMESTAMP WITH TIME ZONE,
    remark VARCHAR(1000),
    created_at TIMESTAMP WITH TIME ZONE
);
