/*
 * Stores key/value system settings in the repository and exposes three numeric rates through
 * static getters for callers without an injected instance. After construction, initDefaults seeds
 * each of the three keys that has no row and leaves existing values alone. The static getters
 * fetch the Spring-managed bean and read through get. They fall back to hard-coded defaults only
 * when no bean is returned.
 */
package com.solvera.service;

import com.solvera.entity.SystemConfig;
import com.solvera.repository.SystemConfigRepository;

import jakarta.annotation.PostConstruct;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ConfigService {

    private final SystemConfigRepository configRepository;

    /**
     * Runs after injection; each key is written only when missing, so values changed through set
     * are not overwritten on later starts.
     */
    @PostConstruct
    public void initDefaults() {
        // 积分兑换比例（1元 = N积分）
        setDefault(KEY_POINTS_EXCHANGE_RATE, "100");
        // 会员自定义拼套餐折扣率
        setDefault(KEY_MEMBER_DISCOUNT_RATE, "0.85");
        // 消费积分比例
        setDefault(KEY_POINTS_EARN_RATE, "1");
    }

    private void setDefault(String key, String defaultValue) {
        if (configRepository.findByConfigKey(key).isEmpty()) {
            SystemConfig c = new SystemConfig();
            c.setConfigKey(key);
            c.setValue(defaultValue);
            configRepository.save(c);
        }
    }

    /**
     * A key with no row yields "0" rather than null, so a static getter reading a missing key
     * parses it as BigDecimal zero.
     */
    public String get(String key) {
        return configRepository.findByConfigKey(key)
                .map(SystemConfig::getValue)
                .orElse("0");
    }

    @Transactional
    public void set(String key, String value) {
        SystemConfig c = configRepository.findByConfigKey(key)
                .orElseGet(() -> { SystemConfig nc = new SystemConfig(); nc.setConfigKey(key); return nc; });
        c.setValue(value);
        configRepository.save(c);
    }

    /**
     * Copies every row into a new map; if two rows share a key, the one iterated last wins.
     */
    public Map<String, String> getAll() {
        Map<String, String> map = new HashMap<>();
        for (SystemConfig c : configRepository.findAll()) {
            map.put(c.getConfigKey(), c.getValue());
        }
        return map;
    }

    public static final String KEY_POINTS_EXCHANGE_RATE = "points_exchange_rate";
    public static final String KEY_MEMBER_DISCOUNT_RATE = "member_discount_rate";
    public static final String KEY_POINTS_EARN_RATE = "points_earn_rate";

    /**
     * Parsed on every call, so a change made through set applies to the next read.
     */
    public static BigDecimal getPointsExchangeRate() {
        return new BigDecimal(getStatic(KEY_POINTS_EXCHANGE_RATE, "100"));
    }

    public static BigDecimal getMemberDiscountRate() {
        return new BigDecimal(getStatic(KEY_MEMBER_DISCOUNT_RATE, "0.85"));
    }

    public static BigDecimal getPointsEarnRate() {
        return new BigDecimal(getStatic(KEY_POINTS_EARN_RATE, "1"));
    }

    /**
     * Returns def only when the context lookup gives null; otherwise the stored value, or "0" for
     * a missing key, is returned.
     */
    private static String getStatic(String key, String def) {
        // 非 Spring 上下文时使用默认值
        ConfigService bean = SpringContext.getBean(ConfigService.class);
        if (bean == null) return def;
        return bean.get(key);
    }
}
