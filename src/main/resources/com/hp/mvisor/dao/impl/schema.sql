CREATE TABLE IF NOT EXISTS users (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    mac VARCHAR(17),
    group_name VARCHAR(255),
    group_id INT
);
CREATE TABLE IF NOT EXISTS endpoints (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    mac VARCHAR(17) NOT NULL,
    ip VARCHAR(45),
    vlan INT,
    node_type VARCHAR(255),
    owner_id BIGINT REFERENCES users(id) ON DELETE SET NULL
);
CREATE TABLE IF NOT EXISTS applications (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    is_default BOOLEAN NOT NULL,
    port INT,
    network_protocol VARCHAR(16),
    transport_protocol VARCHAR(16)
);
CREATE TABLE IF NOT EXISTS operators (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    is_default BOOLEAN NOT NULL,
    folder_location VARCHAR(1024),
    machine_ip VARCHAR(45)
);
CREATE TABLE IF NOT EXISTS ldap_profiles (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    params VARCHAR(4096) NOT NULL,
    connected BOOLEAN NOT NULL
);
CREATE TABLE IF NOT EXISTS configurations (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    type VARCHAR(64) NOT NULL,
    content CLOB
);
CREATE TABLE IF NOT EXISTS event_logs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    event_time BIGINT NOT NULL,
    message VARCHAR(4096),
    severity VARCHAR(16) NOT NULL,
    area VARCHAR(32) NOT NULL,
    monitor_name VARCHAR(255),
    monitor_state VARCHAR(32),
    poll_failed_count INT,
    poll_succeeded_count INT
);
-- Written by the destination manager.
CREATE TABLE IF NOT EXISTS agents (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    ip VARCHAR(45) NOT NULL,
    username VARCHAR(255),
    password VARCHAR(1024),
    status VARCHAR(32)
);
-- Written by the capture manager.
CREATE TABLE IF NOT EXISTS monitor_configs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    app_id BIGINT
);
CREATE TABLE IF NOT EXISTS filters (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    src_mac VARCHAR(17),
    dst_mac VARCHAR(17),
    src_ip VARCHAR(45),
    dst_ip VARCHAR(45),
    status VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS monitored_users (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tap_config VARCHAR(255),
    user_id BIGINT,
    endpoint_id BIGINT
);
