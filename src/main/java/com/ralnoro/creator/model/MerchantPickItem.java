/*
 * Holds one selectable merchant workshop entry; fromJson copies each key into the matching public
 * field, so missing keys take the lookup defaults and a null argument returns the field
 * initializers unchanged.
 */
package com.ralnoro.creator.model;

import org.json.JSONObject;

/**
 * 商户工坊挑选对象轻量级结构体
 */
public class MerchantPickItem {
    public String tenantId = "";         // 商户工坊唯一 ID
    public String companyName = "";       // 商户工坊企业名称
    public String contactUser = "";       // 工坊负责人/联系人
    public String avatar = "";           // 工坊/负责人头像
    public int creditScore = 100;        // 信用评分
    
    /**
     * 从 Java 原生 JSONObject 实例化
     */
    public static MerchantPickItem fromJson(JSONObject item) {
        MerchantPickItem m = new MerchantPickItem();
        if (item == null) return m;
        m.tenantId = item.optString("tenantId", "");
        // A missing companyName gets a non-empty placeholder label rather than the empty field
        // default.
        m.companyName = item.optString("companyName", "商户工坊");
        m.contactUser = item.optString("contactUser", "");
        m.avatar = item.optString("avatar", "");
        m.creditScore = item.optInt("creditScore", 100);
        return m;
    }
}
