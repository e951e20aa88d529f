/*
 * Tests WalletService's balance and points changes and RechargeService's approval flow. Each
 * successful balance change is expected to leave exactly one TransactionLog row, negative for a
 * deduction and positive for a recharge, while refused calls leave none. Recharge requests are
 * saved directly through the repository, so approval and rejection start from a known status.
 */
package com.solvera.service;

import com.solvera.common.ResultCode;
import com.solvera.entity.RechargeApproval;
import com.solvera.entity.TransactionLog;
import com.solvera.entity.enums.RechargeStatus;
import com.solvera.entity.enums.Role;
import com.solvera.entity.enums.TxType;
import com.solvera.repository.RechargeApprovalRepository;
import com.solvera.repository.TransactionLogRepository;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WalletRechargeTest extends ServiceTestBase {

    @Autowired WalletService walletService;
    @Autowired RechargeService rechargeService;
    @Autowired TransactionLogRepository txLogRepository;
    @Autowired RechargeApprovalRepository rechargeApprovalRepository;

    /**
     * Saves a recharge request with a fixed auth code and the given status; getReferenceById links
     * the user without loading it.
     */
    private Long request(Long userId, String amount, RechargeStatus status) {
        RechargeApproval ra = new RechargeApproval();
        ra.setUser(userRepository.getReferenceById(userId));
        ra.setAmount(new BigDecimal(amount));
        ra.setAuthCode("6688");
        ra.setStatus(status);
        return rechargeApprovalRepository.save(ra).getId();
    }

    /**
     * Asserts that exactly one log row exists and checks its type, signed amount and remark.
     */
    private void assertOnlyLog(TxType type, String amount, String remark) {
        List<TransactionLog> logs = txLogRepository.findAll();
        assertEquals(1, logs.size());
        assertEquals(type, logs.get(0).getType());
        assertAmount(amount, logs.get(0).getAmount());
        assertEquals(remark, logs.get(0).getRemark());
    }

    @Test
    void deductLowersBalanceAndLogsNegativeAmount() {
        Long userId = user(Role.USER, "100");
        walletService.deduct(userId, new BigDecimal("30.50"), "游戏消费");
        assertAmount("69.50", reload(userId).getBalance());
        // The spending is logged as a negative amount.
        assertOnlyLog(TxType.CONSUME, "-30.50", "游戏消费");
    }

    @Test
    void deductRefusesBadAmountShortBalanceAndUnknownUser() {
        Long userId = user(Role.USER, "10");
        // A zero deduction is allowed and still writes a log row, the only one this test expects.
        walletService.deduct(userId, BigDecimal.ZERO, "零");
        assertCode(ResultCode.BAD_REQUEST, () -> walletService.deduct(userId, null, "x"));
        assertCode(ResultCode.BAD_REQUEST, () -> walletService.deduct(userId, new BigDecimal("-1"), "x"));
        // 10.01 exceeds the balance 10 by one cent.
        assertCode(ResultCode.BALANCE_NOT_ENOUGH, () -> walletService.deduct(userId, new BigDecimal("10.01"), "x"));
        assertCode(ResultCode.NOT_FOUND, () -> walletService.deduct(-1L, BigDecimal.ONE, "x"));
        // None of the refused calls changed the balance.
        assertAmount("10", reload(userId).getBalance());
        assertEquals(1, txLogRepository.count());
        // 另一笔扣款已提交，版本已变：冲突在扣款内报出
        em.createNativeQuery("update users set version = version + 1 where id = ?1")
                .setParameter(1, userId).executeUpdate();
        assertCode(ResultCode.OPTIMISTIC_LOCK, () -> walletService.deduct(userId, BigDecimal.ONE, "x"));
    }

    @Test
    void rechargeRaisesBalanceAndLogsPositiveAmount() {
        Long userId = user(Role.USER, "5");
        // 5 + 50 = 55.
        walletService.recharge(userId, new BigDecimal("50"), "充值");
        assertAmount("55", reload(userId).getBalance());
        assertOnlyLog(TxType.RECHARGE, "50", "充值");
    }

    @Test
    void awardPointsRoundsHalfUp() {
        Long userId = user(Role.MEMBER, "0");
        // 12.50 rounds half up to 13 points, and 0.40 rounds to 0.
        walletService.awardPoints(userId, new BigDecimal("12.50"));
        walletService.awardPoints(userId, new BigDecimal("0.40"));
        assertEquals(13, reload(userId).getPoints());
    }

    @Test
    void listsPendingAndAllNewestFirst() {
        Long userId = user(Role.USER, "0");
        Long first = request(userId, "10", RechargeStatus.PENDING);
        Long second = request(userId, "20", RechargeStatus.APPROVED);
        Long third = request(userId, "30", RechargeStatus.PENDING);
        // Writes the three requests before the queries run.
        flush();
        // Only the PENDING requests come back, first before third.
        assertEquals(List.of(first, third), rechargeService.listPending().stream().map(RechargeApproval::getId).toList());
        // Page 0 of size 2, newest first by createdAt; the total still counts all three requests.
        var page = rechargeService.listAll(PageRequest.of(0, 2));
        assertEquals(List.of(third, second), page.getContent().stream().map(RechargeApproval::getId).toList());
        assertEquals(3, page.getTotalElements());
    }

    @Test
    void approveCreditsWalletOnce() {
        Long userId = user(Role.USER, "1");
        Long id = request(userId, "100", RechargeStatus.PENDING);
        // A wrong or null code is refused before anything changes.
        assertCode(ResultCode.AUTH_CODE_ERROR, () -> rechargeService.approve(id, "0000"));
        assertCode(ResultCode.AUTH_CODE_ERROR, () -> rechargeService.approve(id, null));
        rechargeService.approve(id, "6688");
        // An approved request is no longer pending, so a second approval fails with BAD_REQUEST
        // before the code is checked.
        assertCode(ResultCode.BAD_REQUEST, () -> rechargeService.approve(id, "0000"));
        assertCode(ResultCode.NOT_FOUND, () -> rechargeService.approve(-1L, "6688"));
        // 1 + 100 = 101, credited exactly once.
        assertAmount("101", reload(userId).getBalance());
        assertEquals(RechargeStatus.APPROVED, rechargeApprovalRepository.findById(id).orElseThrow().getStatus());
        assertOnlyLog(TxType.RECHARGE, "100", "充值审批通过");
    }

    @Test
    void rejectMovesNoMoney() {
        Long userId = user(Role.USER, "1");
        Long id = request(userId, "100", RechargeStatus.PENDING);
        rechargeService.reject(id);
        // A rejected request cannot be rejected again.
        assertCode(ResultCode.BAD_REQUEST, () -> rechargeService.reject(id));
        assertAmount("1", reload(userId).getBalance());
        assertEquals(RechargeStatus.REJECTED, rechargeApprovalRepository.findById(id).orElseThrow().getStatus());
        // Rejection writes no transaction log.
        assertEquals(0, txLogRepository.count());
    }
}
