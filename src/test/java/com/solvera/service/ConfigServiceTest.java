/*
 * Checks ConfigService's seeded defaults, that seeding again keeps values already set, the
 * fallback for unknown keys, overwriting on set, and that a changed earn rate is seen by the
 * static getter and by WalletService.
 */
package com.solvera.service;

import com.solvera.entity.enums.Role;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConfigServiceTest extends ServiceTestBase {

    @Autowired ConfigService configService;
    @Autowired WalletService walletService;

    @Test
    void startSeedsDefaultsAndKeepsExistingValues() {
        assertEquals(Map.of("points_exchange_rate", "100", "member_discount_rate", "0.85", "points_earn_rate", "1"),
                configService.getAll());
        configService.set("points_exchange_rate", "50");
        // initDefaults only adds missing keys, so the 50 set just before survives.
        configService.initDefaults();
        assertEquals("50", configService.get("points_exchange_rate"));
    }

    @Test
    void getSetAndLiveStaticRates() {
        // An unknown key reads as the string 0 rather than null.
        assertEquals("0", configService.get("missing"));
        configService.set("shop_name", "A");
        configService.set("shop_name", "B");
        assertEquals("B", configService.getAll().get("shop_name"));

        configService.set("points_earn_rate", "2");
        assertEquals(new BigDecimal("2"), ConfigService.getPointsEarnRate());
        Long userId = user(Role.MEMBER, "0");
        // 10 spent at earn rate 2 gives 20 points.
        walletService.awardPoints(userId, new BigDecimal("10"));
        assertEquals(20, reload(userId).getPoints());
    }
}
