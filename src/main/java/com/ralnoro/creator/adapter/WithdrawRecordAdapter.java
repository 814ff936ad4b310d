/*
 * Lists a creator's withdrawal records in a RecyclerView, one row per WithdrawRecordItem, and
 * opens a proof dialog for settled rows. setData replaces the adapter's own copy of the items and
 * redraws every row. onBindViewHolder then fills a reused ViewHolder from the item at that
 * position, choosing badge text, colours and which extra views show from auditStatus. Only rows
 * with status "2" show the proof button, and each click builds a new dialog from that row's item
 * in showProofDialog.
 */
package com.ralnoro.creator.adapter;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.creator.R;
import com.ralnoro.creator.model.WithdrawRecordItem;
import com.ralnoro.creator.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class WithdrawRecordAdapter extends RecyclerView.Adapter<WithdrawRecordAdapter.ViewHolder> {

    /**
     * Used for inflating rows and the dialog, reading colours, getting the clipboard service and
     * showing toasts.
     */
    private final Context context;
    /**
     * The adapter owns this list: setData copies the caller's items into it, so later changes to
     * the caller's list do not reach the rows until setData is called again.
     */
    private final List<WithdrawRecordItem> recordList = new ArrayList<>();

    public WithdrawRecordAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<WithdrawRecordItem> list) {
        // Clearing first means a null argument leaves the list empty rather than keeping the old
        // rows.
        recordList.clear();
        if (list != null) {
            recordList.addAll(list);
        }
        // A full refresh is used because the new list may share nothing with the old one.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout params resolve, but attachToRoot is false
        // because RecyclerView attaches the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_withdraw_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WithdrawRecordItem item = recordList.get(position);

        holder.tvOrderNo.setText("单号：" + item.orderNo);
        // Two decimals are always shown, e.g. a settleAmount of 12.5 becomes "¥ 12.50".
        holder.tvAmount.setText(String.format("¥ %.2f", item.settleAmount));

        // Only "alipay" in any letter case picks the Alipay label; every other value, null
        // included, shows the WeChat label.
        String channelStr = "alipay".equalsIgnoreCase(item.channel) ? "支付宝收款" : "微信收款";
        holder.tvChannel.setText(channelStr);
        holder.tvMerchantName.setText(item.merchantName + " (" + item.merchantTenantId + ")");
        holder.tvCreateTime.setText(item.createTime);

        // 根据审核状态配置交互以及视图
        String status = item.auditStatus;
        // Every branch sets the badge text, background and colour and both optional views, because
        // a reused holder would otherwise keep the previous row's state.
        if ("0".equals(status)) {
            holder.tvStatusBadge.setText("待平台审核");
            holder.tvStatusBadge.setBackgroundResource(R.drawable.bg_badge_gold);
            holder.tvStatusBadge.setTextColor(context.getResources().getColor(R.color.brand_gold));
            holder.layoutActionProof.setVisibility(View.GONE);
            holder.tvAuditRemark.setVisibility(View.GONE);
        } else if ("1".equals(status)) {
            holder.tvStatusBadge.setText("平台已下发 · 待代售者结算");
            holder.tvStatusBadge.setBackgroundResource(R.drawable.bg_badge_blue);
            holder.tvStatusBadge.setTextColor(context.getResources().getColor(R.color.brand_primary));
            holder.layoutActionProof.setVisibility(View.GONE);
            holder.tvAuditRemark.setVisibility(View.GONE);
        } else if ("2".equals(status)) {
            holder.tvStatusBadge.setText("已结清到账");
            holder.tvStatusBadge.setBackgroundResource(R.drawable.bg_badge_green);
            holder.tvStatusBadge.setTextColor(context.getResources().getColor(R.color.brand_green));
            // The proof area is visible only in this branch, so a listener left from an earlier
            // bind stays unreachable on rows in any other state.
            holder.layoutActionProof.setVisibility(View.VISIBLE);
            holder.tvAuditRemark.setVisibility(View.GONE);

            // 点击展示对账弹窗及截屏大图
            holder.btnViewProof.setOnClickListener(v -> showProofDialog(item));
        } else if ("3".equals(status)) {
            holder.tvStatusBadge.setText("审核已驳回");
            holder.tvStatusBadge.setBackgroundResource(R.drawable.bg_credit_badge_red);
            holder.tvStatusBadge.setTextColor(context.getResources().getColor(R.color.brand_red));
            holder.layoutActionProof.setVisibility(View.GONE);
            // The rejection reason appears only when the remark has text; otherwise the view is
            // hidden so an empty label takes no space.
            if (!TextUtils.isEmpty(item.auditRemark)) {
                holder.tvAuditRemark.setVisibility(View.VISIBLE);
                holder.tvAuditRemark.setText("驳回原因：" + item.auditRemark);
            } else {
                holder.tvAuditRemark.setVisibility(View.GONE);
            }
        } else {
            // Unknown status codes fall back to the description text carried on the item.
            holder.tvStatusBadge.setText(item.auditStatusDesc);
            // 复用的行不沿用上一状态的底色与字色
            holder.tvStatusBadge.setBackground(null);
            // Reusing the order-number colours gives an unstyled status the row's ordinary text
            // colour.
            holder.tvStatusBadge.setTextColor(holder.tvOrderNo.getTextColors());
            holder.layoutActionProof.setVisibility(View.GONE);
            holder.tvAuditRemark.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return recordList.size();
    }

    /**
     * A fresh view and dialog are built on every click, so nothing from an earlier dialog carries
     * over.
     */
    private void showProofDialog(WithdrawRecordItem item) {
        // 渲染包含了：结清申请单号、结算时间、转账外部流水号、结清支付截屏大图等内容的弹窗
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_proof_detail, null);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        if (dialog.getWindow() != null) {
            // A transparent window background leaves only the inflated layout's own background
            // visible.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView tvDialogOrderNo = dialogView.findViewById(R.id.tvDialogOrderNo);
        TextView tvDialogMerchant = dialogView.findViewById(R.id.tvDialogMerchant);
        TextView tvDialogExtOrderNo = dialogView.findViewById(R.id.tvDialogExternalOrderNo);
        TextView tvDialogSettleTime = dialogView.findViewById(R.id.tvDialogSettleTime);
        ImageView ivProofImage = dialogView.findViewById(R.id.ivProofImage);
        Button btnCopyExternalNo = dialogView.findViewById(R.id.btnCopyExternalNo);
        Button btnDialogClose = dialogView.findViewById(R.id.btnDialogClose);

        tvDialogOrderNo.setText(item.orderNo);
        tvDialogMerchant.setText(item.merchantName + " (" + item.merchantTenantId + ")");
        tvDialogExtOrderNo.setText(TextUtils.isEmpty(item.externalOrderNo) ? "未登记流水单号" : item.externalOrderNo);
        // Fallback order is settleTime, then auditTime, then fixed text; e.g. an empty settleTime
        // with an auditTime set shows the auditTime.
        tvDialogSettleTime.setText(TextUtils.isEmpty(item.settleTime) ? (TextUtils.isEmpty(item.auditTime) ? "已结清完成" : item.auditTime) : item.settleTime);

        // 使用 ImageLoader 进行截图下载与显示
        if (!TextUtils.isEmpty(item.paymentProofUrl)) {
            // With no URL the image view keeps whatever its layout defines.
            ImageLoader.load(context, item.paymentProofUrl, ivProofImage);
        }

        // 复制流水单号
        btnCopyExternalNo.setOnClickListener(v -> {
            // The copy reads the item's field, not the label, so the placeholder text shown for an
            // empty number is never copied.
            if (!TextUtils.isEmpty(item.externalOrderNo)) {
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("转账外部流水单号", item.externalOrderNo));
                Toast.makeText(context, "外部流水单号已复制至剪贴板", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "暂无外部单号", Toast.LENGTH_SHORT).show();
            }
        });

        // setCancelable(true) also lets back or an outside tap close it; this button is the
        // explicit way.
        btnDialogClose.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Looks up each child view once when a row is inflated, so binding does not repeat
     * findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvOrderNo;
        TextView tvStatusBadge;
        TextView tvAmount;
        TextView tvChannel;
        TextView tvMerchantName;
        TextView tvCreateTime;
        TextView tvAuditRemark;
        View layoutActionProof;
        Button btnViewProof;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvOrderNo = itemView.findViewById(R.id.tvOrderNo);
            tvStatusBadge = itemView.findViewById(R.id.tvStatusBadge);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvChannel = itemView.findViewById(R.id.tvChannel);
            tvMerchantName = itemView.findViewById(R.id.tvMerchantName);
            tvCreateTime = itemView.findViewById(R.id.tvCreateTime);
            tvAuditRemark = itemView.findViewById(R.id.tvAuditRemark);
            layoutActionProof = itemView.findViewById(R.id.layoutActionProof);
            btnViewProof = itemView.findViewById(R.id.btnViewProof);
        }
    }
}
