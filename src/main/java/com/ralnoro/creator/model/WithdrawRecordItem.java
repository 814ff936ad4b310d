/*
 * Carries one creator commission settlement and withdrawal record read from server JSON. fromJson
 * returns a default item for null and otherwise copies each key into the matching public field,
 * with the optXxx defaults covering absent keys.
 */
package com.ralnoro.creator.model;

import org.json.JSONObject;

/**
 * 创作者提现与提成流水实体类
 */
public class WithdrawRecordItem {
    /**
     * settleId has no initializer, so it is 0 both for a null source and when the key is absent.
     */
    public long settleId;
    public String orderNo = "";                 // 订单流水号
    public String merchantTenantId = "";        // 商户工坊 ID
    public String merchantName = "";            // 商户名称
    public double settleAmount = 0.0;           // 提成金额
    public String settleAmountCapital = "";     // 提成金额中文大写
    public String channel = "";                 // 提现渠道
    public String payeeAccount = "";            // 收款账号
    public String payeeName = "";               // 收款人姓名
    public String qrCodeUrl = "";               // 收款二维码地址
    public String externalOrderNo = "";         // 外部支付流水号
    public String auditStatus = "0";            // 审核状态，默认 0（待平台审核）
    public String auditStatusDesc = "待平台审核";
    public String paymentProofUrl = "";         // 平台打款凭证
    public String auditBy = "";                 // 审批人
    public String auditTime = "";               // 审批时间
    public String auditRemark = "";             // 审批备注
    public String createTime = "";              // 申请时间
    public String settleTime = "";              // 结算时间

    public static WithdrawRecordItem fromJson(JSONObject obj) {
        WithdrawRecordItem item = new WithdrawRecordItem();
        if (obj == null) return item;
        
        item.settleId = obj.optLong("settleId", 0);
        item.orderNo = obj.optString("orderNo", "");
        item.merchantTenantId = obj.optString("merchantTenantId", "");
        // A missing merchantName or channel gets a non-empty fallback (a placeholder name,
        // "alipay"), unlike the empty field initializers, so a null source and a JSON object
        // lacking these keys give different values.
        item.merchantName = obj.optString("merchantName", "代售商户工坊");
        item.settleAmount = obj.optDouble("settleAmount", 0.0);
        item.settleAmountCapital = obj.optString("settleAmountCapital", "");
        item.channel = obj.optString("channel", "alipay");
        item.payeeAccount = obj.optString("payeeAccount", "");
        item.payeeName = obj.optString("payeeName", "");
        item.qrCodeUrl = obj.optString("qrCodeUrl", "");
        item.externalOrderNo = obj.optString("externalOrderNo", "");
        // auditStatus and auditStatusDesc fall back to the same pending-review pair as the field
        // initializers, so a record without audit data reads as awaiting platform review either
        // way.
        item.auditStatus = obj.optString("auditStatus", "0");
        item.auditStatusDesc = obj.optString("auditStatusDesc", "待平台审核");
        item.paymentProofUrl = obj.optString("paymentProofUrl", "");
        item.auditBy = obj.optString("auditBy", "");
        item.auditTime = obj.optString("auditTime", "");
        item.auditRemark = obj.optString("auditRemark", "");
        item.createTime = obj.optString("createTime", "");
        item.settleTime = obj.optString("settleTime", "");
        
        return item;
    }
}
