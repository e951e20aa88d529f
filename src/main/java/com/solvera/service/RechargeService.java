/*
 * Lists recharge requests and settles a pending one exactly once, either approving it, which
 * credits the requester's wallet, or rejecting it.
 */
package com.solvera.service;

import com.solvera.common.BusinessException;
import com.solvera.common.ResultCode;
import com.solvera.entity.RechargeApproval;
import com.solvera.entity.enums.RechargeStatus;
import com.solvera.repository.RechargeApprovalRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class RechargeService {

    private final RechargeApprovalRepository rechargeApprovalRepository;
    private final WalletService walletService;

    public List<RechargeApproval> listPending() {
        return rechargeApprovalRepository.findByStatus(RechargeStatus.PENDING);
    }

    public Page<RechargeApproval> listAll(Pageable pageable) {
        return rechargeApprovalRepository.findAllByOrderByCreatedAtDesc(pageable);
    }

    @Transactional
    public RechargeApproval approve(Long id, String authCode) {
        RechargeApproval ra = rechargeApprovalRepository.findById(id)
                .orElseThrow(() -> new BusinessException(ResultCode.NOT_FOUND, "充值申请不存在"));
        // A request can be settled only while it is PENDING; a second approve or reject gets
        // BAD_REQUEST, so the same request is never credited twice.
        if (ra.getStatus() != RechargeStatus.PENDING) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "该申请已处理");
        }
        // The supplied code must equal the one stored on the request, and a null code fails. The
        // status check runs first, so a request already settled reports that instead.
        if (authCode == null || !authCode.equals(ra.getAuthCode())) {
            throw new BusinessException(ResultCode.AUTH_CODE_ERROR);
        }
        ra.setStatus(RechargeStatus.APPROVED);
        rechargeApprovalRepository.save(ra);
        // The credit runs in the same transaction as the status change; WalletService.recharge
        // also writes a RECHARGE log entry.
        walletService.recharge(ra.getUser().getId(), ra.getAmount(), "充值审批通过");
        return ra;
    }

    @Transactional
    public RechargeApproval reject(Long id) {
        RechargeApproval ra = rechargeApprovalRepository.findById(id)
                .orElseThrow(() -> new BusinessException(ResultCode.NOT_FOUND, "充值申请不存在"));
        if (ra.getStatus() != RechargeStatus.PENDING) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "该申请已处理");
        }
        // Rejecting only changes the status; no money moves.
        ra.setStatus(RechargeStatus.REJECTED);
        return rechargeApprovalRepository.save(ra);
    }
}
