/*
 * Keeps each user's balance and points and writes a TransactionLog for every balance change.
 * deduct and recharge move money and record CONSUME and RECHARGE entries. awardPoints turns a paid
 * amount into points at the configured rate. The order and recharge services call these methods
 * inside their own transactions.
 */
package com.solvera.service;

import com.solvera.common.BusinessException;
import com.solvera.common.ResultCode;
import com.solvera.entity.TransactionLog;
import com.solvera.entity.User;
import com.solvera.entity.enums.TxType;
import com.solvera.repository.TransactionLogRepository;
import com.solvera.repository.UserRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class WalletService {

    private final UserRepository userRepository;
    private final TransactionLogRepository txLogRepository;

    @Transactional
    public void deduct(Long userId, BigDecimal amount, String remark) {
        // Zero is allowed, while null or negative is rejected, so a deduction can never add money.
        if (amount == null || amount.signum() < 0) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "金额无效");
        }
        int maxRetry = 3;
        // Retry on optimistic lock conflicts, giving up after maxRetry attempts
        for (int i = 0; i < maxRetry; i++) {
            try {
                // The user is read again on every attempt; within one transaction that is the same
                // managed copy, so a conflict repeats. A missing user or a short balance throws
                // straight out, because only OptimisticLockingFailureException is caught.
                User user = userRepository.findById(userId)
                        .orElseThrow(() -> new BusinessException(ResultCode.NOT_FOUND, "用户不存在"));
                if (user.getBalance().compareTo(amount) < 0) {
                    throw new BusinessException(ResultCode.BALANCE_NOT_ENOUGH);
                }
                user.setBalance(user.getBalance().subtract(amount));
                userRepository.saveAndFlush(user);

                TransactionLog txLog = new TransactionLog();
                txLog.setUser(user);
                txLog.setType(TxType.CONSUME);
                // Spending is logged as a negative amount.
                txLog.setAmount(amount.negate());
                txLog.setRemark(remark);
                txLogRepository.save(txLog);
                return;
            } catch (OptimisticLockingFailureException e) {
                log.warn("扣余额乐观锁冲突，重试 {}/{}", i + 1, maxRetry);
                // The third failed attempt becomes OPTIMISTIC_LOCK; earlier failures only loop
                // again.
                if (i == maxRetry - 1) {
                    throw new BusinessException(ResultCode.OPTIMISTIC_LOCK);
                }
            }
        }
    }

    @Transactional
    public void recharge(Long userId, BigDecimal amount, String remark) {
        User user = userRepository.findById(userId)
                .orElseThrow(() -> new BusinessException(ResultCode.NOT_FOUND, "用户不存在"));
        // Adds the amount as given and logs it as a positive RECHARGE entry.
        user.setBalance(user.getBalance().add(amount));
        userRepository.save(user);

        TransactionLog txLog = new TransactionLog();
        txLog.setUser(user);
        txLog.setType(TxType.RECHARGE);
        txLog.setAmount(amount);
        txLog.setRemark(remark);
        txLogRepository.save(txLog);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void awardPoints(Long userId, BigDecimal amount) {
        User user = userRepository.findById(userId)
                .orElseThrow(() -> new BusinessException(ResultCode.NOT_FOUND, "用户不存在"));
        BigDecimal rate = ConfigService.getPointsEarnRate();
        // Points are rounded half up to a whole number: with a rate of 1, a payment of 12.50 earns
        // 13 points and one of 0.40 earns none.
        int earned = amount.multiply(rate).setScale(0, RoundingMode.HALF_UP).intValue();
        // The user is saved only when the points change.
        if (earned > 0) {
            user.setPoints(user.getPoints() + earned);
            userRepository.save(user);
        }
    }
}
